package com.velrovan.nikitalagurohani;

import android.app.Application;

/**
 * Application base of the push-message service. The app calls nothing of it, so it is a plain
 * Application here; push registration is not part of this build.
 */
public class AirBopApplication extends Application {
}
