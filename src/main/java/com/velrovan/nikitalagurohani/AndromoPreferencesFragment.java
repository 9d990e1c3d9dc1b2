package com.velrovan.nikitalagurohani;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference fragment that adds no preferences; its a() override is empty.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

  // Intentionally empty: no custom preferences are created here.
  @Override
  public final void a() {
  }
}
