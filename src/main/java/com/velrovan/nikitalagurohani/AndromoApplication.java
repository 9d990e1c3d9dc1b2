package com.velrovan.nikitalagurohani;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

/**
 * Andromo Application.  This exists to make early initializations when the application
 * starts.
 */
public class AndromoApplication extends AirBopApplication {

  private a eventBus;

  /**
   * Static so code without a Context can reach the application context; it stays null until
   * onCreate runs.
   */
  @SuppressWarnings("StaticFieldLeak")
  private static Context appContext;

  @SuppressWarnings("StaticFieldLeak")
  private static Resources resources;

  /**
   * Returns null if called before onCreate has set the context.
   */
  public static Context getAppContext() {
    return appContext;
  }


  /**
   * Disabling is given appContext, so this must not run before onCreate.
   */
  static void setAnalyticsEnabled(boolean enabled) {
    // User is enabling analytics.
    if (enabled) {
      AnalyticsUtil.enableAnalytics();
    }
    // User is disabling analytics so disable all of them now.
    else {
      AnalyticsUtil.disableAnalytics(appContext);
    }
  }

  /**
   * MultiDex is installed here, before onCreate, so classes in secondary dex files can load once
   * onCreate uses them.
   */
  @Override
  protected void attachBaseContext(Context base) {

    // Call super implementation.
    super.attachBaseContext(base);

    // Initialize multi-dex support.
    MultiDex.install(this);
  }

  /**
   * Called when the application is being created - before activities are created.
   */
  @Override
  public void onCreate() {

    // Make sure we call superclass.
    super.onCreate();

    // Global setup.
    eventBus = a.a;
    resources = getResources();
    appContext = getApplicationContext();

    // Force instantiation of the shared singleton.
    SharedState sharedState = SharedState.Holder.INSTANCE;
    // Kept after the assignments above so appContext and resources are already set when it runs.
    AppInitializer.initialize();

    // Force instantiation of EntitlementManager.
    EntitlementManager upgradeManager = EntitlementManager.Holder.INSTANCE;
    EntitlementManager entitlementManager = EntitlementManager.Holder.INSTANCE;
  }
}
