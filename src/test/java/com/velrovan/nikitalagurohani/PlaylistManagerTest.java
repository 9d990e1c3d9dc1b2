/*
 * Exercises Audio333706_PlaylistManager by calling onHandleIntent directly on the test thread, so
 * each request finishes before the assertions and its broadcasts can be read from the
 * application's record. Requests are built from the PM action prefix and EXTRA-prefixed extras.
 * The helpers strip the prefix from broadcast actions, so tests compare short names such as
 * broadcast.PLAYLIST_LOADED. The manager keeps the current playlist in static state and its status
 * in shared preferences, which is why setUp clears the playlist and tests read the status through
 * readStatus. One test drives the whole Audio333706 screen and runs the requests it starts by
 * hand.
 */
package com.velrovan.nikitalagurohani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.RotateDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The playlist manager's LOAD, EXPAND, SAVE and CANCEL requests as Audio333706 sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA = "com.velrovan.nikitalagurohani.PlaylistManager.extra.";
    /**
     * Both prefixes must match the manager's constants exactly. Requests use PM plus action.NAME,
     * and broadcasts come back as PM plus broadcast.NAME.
     */
    private static final String PM = "com.velrovan.nikitalagurohani.Audio333706.PlaylistManager.";
    private static final String FILE = "Audio333706_playlist.json";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;

    private Application app;
    private Audio333706_PlaylistManager manager;
    // held here because the screen's binder keeps only a weak reference
    private AudioService player;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = Robolectric.buildService(Audio333706_PlaylistManager.class).create().get();
        // The current playlist is static, so a list left by an earlier test would otherwise carry
        // into this one.
        Audio333706_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Runs one request as the worker thread does and returns the broadcasts it sent. */
    private List<Intent> handle(Intent request) {
        // Clearing first leaves only this request's broadcasts, and the copy keeps them after a
        // later clear empties the record.
        shadowOf(app).clearBroadcastIntents();
        manager.onHandleIntent(request);
        return new ArrayList<>(shadowOf(app).getBroadcastIntents());
    }

    private static String action(Intent broadcast) {
        // Assumes the action starts with PM. For example, PM followed by broadcast.ERROR yields
        // broadcast.ERROR.
        return broadcast.getAction().substring(PM.length());
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private static Intent request(String action, String file) {
        return new Intent(PM + "action." + action).putExtra(EXTRA + "FILENAME", file);
    }

    private static Intent load(long maxAge) {
        // maxAge is the oldest a saved file may be, in milliseconds, and still load. The stale
        // test shows that 0 lifts the limit.
        return request("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Playlist.Builder builder() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Audio333706/playlist_812124_495624_333706";
        return builder;
    }

    private Intent expand() {
        // EXPAND works from the current playlist, so one is set before the request is built. The
        // error test clears it afterwards to reach the failing branch.
        Audio333706_PlaylistManager.setCurrentPlaylist(builder().build());
        // The four array ids supply track files, titles, descriptions and types.
        // SAVE_AFTER_EXPANDING asks the manager to write the file once expansion ends.
        return request("EXPAND", FILE)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio333706_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio333706_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio333706_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio333706_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs the next playlist request the screen started, then lets the screen take the broadcasts. */
    private void runNextScreenRequest() {
        Intent started;
        // Skips services started for other classes until a playlist manager request appears; the
        // screen must have started one, or started ends up null.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!Audio333706_PlaylistManager.class.getName().equals(started.getComponent().getClassName()));
        manager.onHandleIntent(started);
        // Idling the main looper delivers the manager's broadcasts to the screen's receivers,
        // which update its menu and list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openingTheScreenExpandsItsListAndRefreshKeepsTheModes() {
        player = Robolectric.buildService(AudioService.class).create().get();
        // The bind call for AudioService is answered with this instance's binder, so the screen
        // talks to a real service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(null));
        Audio333706 screen = Robolectric.buildActivity(Audio333706.class).setup().get();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // The first request finds no saved file, leaving NOT_FOUND. The refresh icon stays a
        // RotateDrawable because the screen has already started another request.
        runNextScreenRequest();
        assertEquals(PlaylistStatus.NOT_FOUND, Audio333706_PlaylistManager.readStatus(app));
        assertTrue(refresh.getIcon() instanceof RotateDrawable);
        // The second request expands and saves the list, after which the icon is plain again and
        // the status is SAVED.
        runNextScreenRequest();
        assertFalse(refresh.getIcon() instanceof RotateDrawable);
        assertEquals(PlaylistStatus.SAVED, Audio333706_PlaylistManager.readStatus(app));
        Playlist first = Audio333706_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio333706", first.folder);
        // Four asset files followed by the live stream address from resources, in list order.
        String[] uris = {"track_01.wav", "track_02.wav", "track_03.wav", "track_04.wav",
                app.getString(R.string.live_stream_url)};
        for (int i = 0; i < uris.length; i++) {
            assertEquals(uris[i], first.getUri(i));
        }
        // the list shows its rows in one column
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        assertEquals(5, rows.getChildCount());
        assertTrue(new File(app.getFilesDir(), FILE).isFile());

        // Modes are changed through the menu before refresh, so the rebuilt list has to carry them
        // over.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runNextScreenRequest();
        Playlist refreshed = Audio333706_PlaylistManager.getCurrentPlaylist();
        // A refresh replaces the playlist object rather than editing it, yet the chosen modes
        // carry across and the row count stays at five.
        assertNotSame(first, refreshed);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, refreshed.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, refreshed.repeatMode);
        assertEquals(5, rows.getChildCount());
    }

    @Test
    public void savedListLoadsWithinADayAndIsStaleAfter() {
        // Built straight from the resource arrays on the test thread, so the SAVE below has a full
        // list to write.
        Playlist saved = builder().fromResources(app, R.array.Audio333706_track_files,
                R.array.Audio333706_track_titles, R.array.Audio333706_track_descriptions,
                R.array.Audio333706_track_types).build();
        Audio333706_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals("broadcast.PLAYLIST_SAVED", action(handle(request("SAVE", FILE)).get(0)));

        assertEquals("broadcast.PLAYLIST_LOADED", action(handle(load(DAY)).get(0)));
        assertEquals(PlaylistStatus.FRESH, Audio333706_PlaylistManager.readStatus(app));
        Playlist loaded = Audio333706_PlaylistManager.getCurrentPlaylist();
        // Loading yields a new object that matches the saved one by content.
        assertNotSame(saved, loaded);
        assertTrue(loaded.isSameAs(saved));
        assertEquals("Audio333706", loaded.folder);

        File file = new File(app.getFilesDir(), FILE);
        // Backdates the file by 86,400,000 + 3,600,000 ms, making it 25 hours old, one hour past
        // the limit.
        assertTrue(file.setLastModified(System.currentTimeMillis() - DAY - 3600000L));
        Intent stale = handle(load(DAY)).get(0);
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", action(stale));
        assertEquals("STALE", status(stale));
        // With maxAge 0 the same 25-hour-old file loads, so zero means no age check.
        assertEquals("broadcast.PLAYLIST_LOADED", action(handle(load(0)).get(0)));
    }

    @Test
    public void cancelStopsLaterRequestsAndQueriesReadTheStoredStatus() {
        // CANCEL goes through onStartCommand with start id 1, as the system delivers commands, not
        // through onHandleIntent. The requests handled after it report themselves cancelled.
        manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
        Intent error = handle(expand()).get(0);
        assertEquals("broadcast.ERROR", action(error));
        assertEquals("CANCELLED_EXPANDING", status(error));
        assertEquals("CANCELLED_LOADING", status(handle(load(DAY)).get(0)));
        // A cancelled expand writes nothing, even though SAVE_AFTER_EXPANDING was set.
        assertFalse(new File(app.getFilesDir(), FILE).exists());
        assertFalse(Audio333706_PlaylistManager.isLoadingOrExpanding(app));

        // Each row holds a status name, then the expected isExpanding, isLoadingOrExpanding and
        // isSavingOrExpanding results. EXPANDING counts as both loading and saving.
        String[][] answers = {{"EXPANDING", "true", "true", "true"}, {"LOADING", "false", "true", "false"},
                {"SAVING", "false", "false", "true"}};
        for (String[] a : answers) {
            // Writes the status straight into the manager's preferences under STATUS, where
            // readStatus looks; commit makes the write take effect before the read.
            app.getSharedPreferences("com.velrovan.nikitalagurohani.Audio333706.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", a[0]).commit();
            assertEquals(a[0], Audio333706_PlaylistManager.readStatus(app).name());
            assertEquals(a[1], "" + Audio333706_PlaylistManager.isExpanding(app));
            assertEquals(a[2], "" + Audio333706_PlaylistManager.isLoadingOrExpanding(app));
            assertEquals(a[3], "" + Audio333706_PlaylistManager.isSavingOrExpanding(app));
        }
    }

    @Test
    public void errorsTakeTheManagersErrorPaths() throws Exception {
        // With an empty file name, LOAD sends the general ERROR broadcast carrying ERROR_LOADING.
        Intent error = handle(request("LOAD", "")).get(0);
        assertEquals("broadcast.ERROR", action(error));
        assertEquals("ERROR_LOADING", status(error));

        Audio333706_PlaylistManager.setCurrentPlaylist(builder().build());
        assertEquals("ERROR_SAVING", status(handle(request("SAVE", "")).get(0)));

        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), FILE))) {
            // A truncated JSON document that cannot be parsed.
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        Intent broken = handle(load(DAY)).get(0);
        // A file that exists but fails to parse is reported through PLAYLIST_NOT_LOADED rather
        // than ERROR, with status ERROR_LOADING.
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", action(broken));
        assertEquals("ERROR_LOADING", status(broken));

        Intent noList = expand();
        // Cleared after expand() is called, because expand() itself sets a current playlist.
        Audio333706_PlaylistManager.setCurrentPlaylist(null);
        error = handle(noList).get(0);
        assertEquals("ERROR_EXPANDING", status(error));
        // With no playlist to expand there is no id to report.
        assertFalse(error.hasExtra(EXTRA + "PLAYLIST_ID"));
    }
}
