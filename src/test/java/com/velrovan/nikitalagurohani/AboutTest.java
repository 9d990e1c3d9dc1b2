/*
 * Checks that the about screen fills its title and text views from resources and that its home
 * item finishes it. It also checks that an audio screen gets a title, an up arrow and a merged
 * options menu from its base activity. For the audio case, a real AudioService is built first and
 * its binder is registered with the shadow application, so the screen's bindService call connects
 * to that instance.
 */
package com.velrovan.nikitalagurohani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The About screen, and the title, menu and up arrow every screen gets from its base class. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * A field rather than a local, so the instance stays strongly reachable until the test method
     * returns.
     */
    private AudioService service;

    /**
     * Reads a view's text as a String; it throws ClassCastException if the id is not a TextView
     * and NullPointerException if the layout lacks the id.
     */
    private static String text(AndromoAboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsAppVersionAndDetails() {
        // setup() runs the activity through create, start and resume, and visible() attaches its
        // window, so the action bar and views exist before they are read.
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().visible().get();

        assertEquals("About " + about.getString(R.string.app_name), about.getActionBar().getTitle().toString());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Sample Studio", text(about, R.id.app_developer));
        assertEquals("Build 5.0.16/454", text(about, R.id.build_version));
        assertEquals("Copyright © 2018", text(about, R.id.copyright));
        // The notice's expected visibility is computed from the analytics switch rather than
        // fixed, so the check holds whichever way analytics is set.
        assertEquals(AnalyticsUtil.isAnalyticsEnabled() ? View.VISIBLE : View.GONE,
                about.findViewById(R.id.analytics_notice).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.custom_text).getVisibility());

        // On the About screen the home item finishes the activity and starts nothing.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    @Test
    public void audioScreenHasTitleMenuAndUpToDashboard() {
        Application app = RuntimeEnvironment.getApplication();
        // Held here: the screen's binder keeps only a weak reference to the service.
        service = Robolectric.buildService(AudioService.class).create().get();
        // Maps the AudioService component to this binder, so the screen's bindService delivers
        // this very instance through its connection.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        Audio333706 audio = Robolectric.buildActivity(Audio333706.class).setup().visible().get();

        ActionBar bar = audio.getActionBar();
        assertEquals(audio.getString(R.string.Audio333706_activity_title), bar.getTitle().toString());
        // Only the DISPLAY_HOME_AS_UP bit of the option mask is tested; other display options may
        // be set or not.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The screen's own menu items survive the base class's part of the menu.
        assertTrue(shadowOf(audio).getOptionsMenu().size() > 0);

        audio.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Up starts Dashboard_000 with FLAG_ACTIVITY_CLEAR_TOP, which returns to an existing
        // dashboard in the task instead of stacking a new one, and then finishes the audio screen.
        Intent up = shadowOf(audio).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(audio.isFinishing());
    }
}
