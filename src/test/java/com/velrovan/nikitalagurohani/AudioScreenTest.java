/*
 * Runs the same tests against both audio screens, each given by its class name and expected row
 * count. setUp fixes every media source at 1000 ms and registers a real AudioService binder for
 * bindService. open builds the screen from its name; run then idles the main looper and hands each
 * started service intent to its target: onStartCommand for AudioService, and a synchronous
 * onHandleIntent for SetRingtoneService and the playlist managers. Tests click views, menu items
 * and context menu items, then read both the views and the service's state. AudioServiceTest
 * reuses these helpers by building an instance directly.
 */
package com.velrovan.nikitalagurohani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of both audio screens, run as a user would: open the screen by its class name, tap
 * rows and buttons, use the menus and read what shows. The screen's AudioService is a real
 * service instance that the test binds and hands the started intents to.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

    /**
     * The name pattern "{0}" labels each run with its screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // screen, rows shown (each list is expanded by its playlist manager)
        return Arrays.asList(new Object[][] {{"Audio333706", 5}, {"Audio333709", 5}});
    }

    /**
     * The screen's simple class name, joined to the package name to load the class.
     */
    private final String name;
    /**
     * How many rows the recycler should show once the playlist manager has expanded the list.
     */
    private final int rows;
    /**
     * Package-private, so another test can point two instances at the same app and service.
     */
    Application app;
    AudioService service;
    ActivityController<? extends Activity> controller;
    /** The requests the screen handed to SetRingtoneService. */
    final List<Intent> ringtoneRequests = new ArrayList<>();

    public AudioScreenTest(String name, int rows) {
        this.name = name;
        this.rows = rows;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // every track the screens play here is one second long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Built once per test, so every screen opened in that test binds to this same instance.
        service = Robolectric.buildService(AudioService.class).create().get();
        // Makes bindService for the AudioService component connect to this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /** Opens the screen with the start command an activity is launched with. */
    Activity open() throws Exception {
        // The intent names the component by class name, and Class.forName loads that class. The
        // intent is passed to the controller so the screen's getIntent returns it.
        Intent intent = new Intent().setClassName(app, app.getPackageName() + "." + name);
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        // Delivers the service starts the screen made during setup, including the playlist
        // expansion, so rows and playback exist before a test looks.
        run();
        return controller.get();
    }

    /** Lets the main thread run and carries each started service intent to its service. */
    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Loops until no started intent remains, because handling one can start others. The looper
        // is idled after each intent so its posted results are in place before the next. Intents
        // for any other component are consumed and ignored.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String target = intent.getComponent().getClassName();
            if (target.endsWith("AudioService")) {
                service.onStartCommand(intent, 0, 1);
            } else if (target.endsWith("SetRingtoneService")) {
                ringtoneRequests.add(intent);
                // Each ringtone request gets a fresh service and runs synchronously; the intent is
                // kept in ringtoneRequests for tests to inspect.
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            } else if (target.endsWith("PlaylistManager")) {
                // The service class is loaded from the intent's component name, and the instance
                // is then cast to the matching manager to reach onHandleIntent.
                Object manager = Robolectric.buildService(Class.forName(target)
                        .asSubclass(android.app.Service.class), intent).create().get();
                if (manager instanceof Audio333706_PlaylistManager) {
                    ((Audio333706_PlaylistManager) manager).onHandleIntent(intent);
                } else {
                    ((Audio333709_PlaylistManager) manager).onHandleIntent(intent);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void wait(int millis) throws Exception {
        // Advances the main looper clock by millis and runs the delayed tasks due in that span,
        // such as progress updates, a track's end or the pause blink; run then delivers any
        // service starts they made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    View view(int id) {
        return controller.get().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    View row(int index) {
        // The recycler's first child is a container whose children are the rows, so index counts
        // rows within that container.
        return ((ViewGroup) ((ViewGroup) view(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    void tap(int id) throws Exception {
        view(id).performClick();
        run();
    }

    boolean menu(int id) throws Exception {
        // clickMenuItem reports whether the click was handled; run follows so any service intents
        // it started take effect before the result is returned.
        boolean handled = shadowOf(controller.get()).clickMenuItem(id);
        run();
        return handled;
    }

    @Test
    public void opensWithTitleControlsAndTrackList() throws Exception {
        Activity screen = open();
        // The title resource is looked up by the name "<screen>_activity_title", so it follows the
        // parameter.
        assertEquals(app.getString(app.getResources().getIdentifier(name + "_activity_title", "string",
                app.getPackageName())), screen.getTitle().toString());
        assertTrue(view(R.id.music_controls) instanceof LinearLayout);
        assertTrue(view(R.id.seekbar).isShown());
        assertEquals(rows, ((ViewGroup) ((ViewGroup) view(R.id.recycler)).getChildAt(0)).getChildCount());
        // Row text must come from the same playlist the service holds.
        assertEquals(((TextView) row(1).findViewById(android.R.id.text1)).getText().toString(),
                service.getPlaylist().getItem(1).title);
    }

    @Test
    public void tappingARowPlaysItAndPauseBlinksTheTime() throws Exception {
        open();
        // run carries the play request the click sent to the service.
        row(1).performClick();
        run();
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(service.getPlaylist().getItem(1).title, text(R.id.track_title));
        assertTrue(row(1).isActivated());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        // The seek bar's maximum is the 1000 ms duration set in setUp, and it shows as "0:01".
        assertEquals(1000, ((SeekBar) view(R.id.seekbar)).getMax());
        assertEquals("0:01", text(R.id.time_total));

        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // While paused, the current time toggles every 500 ms: hidden after the first half second,
        // shown again after the second.
        wait(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        wait(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
    }

    @Test
    public void controlsDriveTheService() throws Exception {
        open();
        // Opening the screen starts the first track.
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        tap(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        // From index 1, two taps on previous reach 0 and then wrap to the last row, rows - 1,
        // which is 4 for five rows.
        tap(R.id.prev);
        tap(R.id.prev);
        assertEquals(rows - 1, service.getPlaylist().getCurrentIndex());
        tap(R.id.pause);
        assertTrue(service.isPaused());
        tap(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(rows - 1, service.getPlaylist().getCurrentIndex());
        // Stop is a menu item, not a button; stopping resets the current time to "0:00" and shows
        // the play button again.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void reopeningTheScreenKeepsAPlayingTrackAndStartsAStoppedService() throws Exception {
        open();
        tap(R.id.next);
        ComponentName audio = new ComponentName(app, AudioService.class);
        // Two passes: the screen is first reopened while track 1 plays, then after a stop.
        for (boolean stopped : new boolean[] {false, true}) {
            if (stopped) {
                menu(R.id.stop);
            }
            controller.pause().stop().destroy();
            // the list is loaded before the service connects
            shadowOf(app).declareComponentUnbindable(audio);
            open();
            Field connection = controller.get().getClass().getDeclaredField("playbackConnection");
            connection.setAccessible(true);
            ((ServiceConnection) connection.get(controller.get())).onServiceConnected(audio, service.onBind(null));
            run();
            assertTrue(service.isPlaying());
            // A playing service keeps its track at index 1, while a stopped one is started again
            // from index 0.
            assertEquals(stopped ? 0 : 1, service.getPlaylist().getCurrentIndex());
        }
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusSetTheModes() throws Exception {
        open();
        ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) view(R.id.indicator_repeat);
        ImageView play = (ImageView) view(R.id.play);
        // An indicator is on when its color filter equals the play button's filter and off when it
        // differs.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        tap(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());

        tap(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());

        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        // at a track's end the service follows the repeat mode: all tracks wrap round
        tap(R.id.prev);
        // Previous from index 0 wraps to the last track; after its 1000 ms, ALL_TRACKS repeat
        // moves on to index 0 and keeps playing.
        assertEquals(rows - 1, service.getPlaylist().getCurrentIndex());
        wait(1000);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shareSendsTheTrackText() throws Exception {
        open();
        menu(R.id.share);
        Intent sent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String first = service.getPlaylist().getItem(0).title;
        assertEquals(app.getString(R.string.listening_to, first), sent.getStringExtra(Intent.EXTRA_TEXT));

        // Builds the context menu from the row directly, without a long press; the last item is
        // taken as the share entry.
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        row(1).createContextMenu(menu);
        controller.get().onContextItemSelected(menu.getItem(menu.size() - 1));
        sent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(app.getString(R.string.listening_to, service.getPlaylist().getItem(1).title),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void longPressOffersTheTrackMenu() throws Exception {
        open();
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        row(0).createContextMenu(menu);
        // The context menu's header is the row's track title.
        assertEquals(service.getPlaylist().getItem(0).title, menu.getHeaderTitle().toString());
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // Each title is followed by '|', so a check must match right up to the end of a title.
            titles.append(menu.getItem(i).getTitle()).append('|');
        }
        String all = titles.toString();
        for (int id : new int[] {R.string.audio_context_menu_track_info, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound, R.string.audio_context_menu_share}) {
            assertTrue(all, all.contains(app.getString(id) + "|"));
        }
    }

    @Test
    public void rotationKeepsTheTitleAndFlags() throws Exception {
        open();
        tap(R.id.next);
        String title = text(R.id.track_title);
        assertEquals(service.getPlaylist().getItem(1).title, title);
        // The artist field is set by reflection, so the check after recreate shows the value
        // carried over to the new instance.
        controller.get().getClass().getDeclaredField("trackInfoArtist").set(controller.get(), "Band");
        // recreate destroys and rebuilds the activity, and run then delivers the service starts
        // made by the new instance.
        controller.recreate();
        run();
        assertEquals(title, text(R.id.track_title));
        assertEquals("Band", controller.get().getClass().getDeclaredField("trackInfoArtist").get(controller.get()));
        // the expandable list keeps its refresh action
        assertNotNull(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh));
        // a recreated screen does not start the first track again
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(row(1).isActivated());
    }
}
