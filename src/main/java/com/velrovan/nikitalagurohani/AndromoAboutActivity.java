/*
 * Builds a fixed about screen once in onCreate. It inflates the layout and makes the toolbar the
 * action bar. It then fills or hides each optional view, looked up by id. Every lookup is
 * null-checked, so a layout that lacks any of these ids still shows the rest. The app version
 * comes from ActivityNavigator, and the analytics notice follows AnalyticsUtil.
 */
package com.velrovan.nikitalagurohani;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Displays an "About" activity screen with app name, version, developer, build version
 * and copyright year.
 */
public class AndromoAboutActivity extends AppCompatActivity {

  protected android.support.v7.widget.Toolbar mToolbar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // Inflate the layout.
    setContentView(R.layout.about_layout);

    // Get toolbar.
    mToolbar = (Toolbar) findViewById(R.id.toolbar);

    // Setup toolbar.
    if (mToolbar != null) {
      // Installing the toolbar first is what lets getSupportActionBar below return a bar backed by
      // this toolbar.
      setSupportActionBar(mToolbar);
    } else {
      Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
    }

    // Configure the action bar.
    ActionBar actionBar = getSupportActionBar();
    // With no action bar, the title is never set, but the rest of the screen is still filled.
    if (actionBar != null) {
      actionBar.a();
      actionBar.c(false);
      actionBar.b();
      actionBar.a(true);
      actionBar.b(true);
      // Set the activity title.
      actionBar.a(getString(
              R.string.about_dialog_title,
              getString(R.string.app_name)));
    }

    // app version.
    TextView appVersion = (TextView) findViewById(R.id.app_version);
    if (appVersion != null) {
      // Html.fromHtml makes markup in the format string or its argument render as styling, not as
      // literal tags.
      appVersion.setText(Html.fromHtml(getString(
              R.string.about_dialog_app_version,
              ActivityNavigator.getAppVersion(this))));
    }

    // app developer.
    TextView appDeveloper = (TextView) findViewById(R.id.app_developer);
    if (appDeveloper != null) {
      // The bold tags in the argument only take effect because the text goes through
      // Html.fromHtml. The view is then forced visible whatever its layout default.
      appDeveloper.setText(Html.fromHtml(getString(
              R.string.about_dialog_developed_by,
              "<b>Sample Studio</b>")));
      appDeveloper.setVisibility(View.VISIBLE);
    }

    // build version.
    TextView buildVersion = (TextView) findViewById(R.id.build_version);
    if (buildVersion != null) {
      // Set as plain text with no HTML parsing. The argument joins both parts with a slash, giving
      // "5.0.16/454".
      buildVersion.setText(getString(
              R.string.about_dialog_build_version,
              "5.0.16" + "/" + "454"));
    }

    // copyright year.
    TextView copyright = (TextView) findViewById(R.id.copyright);
    if (copyright != null) {
      copyright.setText(getString(
              R.string.about_dialog_copyright,
              "2018"));
    }

    // Andromo analytics notice.
    View analyticsNotice = findViewById(R.id.analytics_notice);
    if (analyticsNotice != null) {
      // GONE rather than INVISIBLE, so the notice takes no space when analytics are off.
      analyticsNotice.setVisibility(AnalyticsUtil.isAnalyticsEnabled() ? View.VISIBLE : View.GONE);
    }

    // separator.
    View separator = findViewById(R.id.about_separator);
    if (separator != null) {
      separator.setVisibility(View.VISIBLE);
    }

    // andromo promotional link.
    View andromo = findViewById(R.id.about_andromo);
    if (andromo != null) {
      andromo.setVisibility(View.GONE);
    }

    // Andromo logo and banner.
    View banner = findViewById(R.id.andromo_logo);
    if (banner != null) {
      banner.setVisibility(View.GONE);
    }

    // The banner variable is reused for a second view, and each lookup is checked on its own, so
    // either view may be absent.
    banner = findViewById(R.id.andromo_banner);
    if (banner != null) {
      banner.setVisibility(View.GONE);
    }

    // custom text.
    TextView customText = (TextView) findViewById(R.id.custom_text);
    if (customText != null) {
      customText.setVisibility(View.GONE);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Respond to home arrow.
        finish();
        // After finish(), control still falls through, and the superclass result is returned as
        // the handled flag.
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {

    super.onResume();

    new StringBuilder("About ").append(getString(R.string.app_name));
  }

  @Override
  protected void onStart() {

    super.onStart();
  }

  @Override
  protected void onStop() {

    super.onStop();
  }
}
