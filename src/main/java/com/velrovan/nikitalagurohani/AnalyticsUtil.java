/*
 * Keeps one process-wide flag that starts on; volatile makes a change made on one thread visible
 * to isAnalyticsEnabled on any other.
 */
package com.velrovan.nikitalagurohani;

import android.content.Context;

/**
 * Whether analytics is on for this run (on until the user turns it off). Stand-in: only the
 * switch is kept; no analytics events are sent.
 */
public final class AnalyticsUtil {

  private static volatile boolean enabled = true;

  private AnalyticsUtil() {
  }

  public static void enableAnalytics() {
    enabled = true;
  }

  public static void disableAnalytics(Context context) {
    enabled = false;
  }

  public static boolean isAnalyticsEnabled() {
    return enabled;
  }
}
