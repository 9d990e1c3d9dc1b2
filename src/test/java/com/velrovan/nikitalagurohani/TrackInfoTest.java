/*
 * Checks the track info dialog that both audio screens open from a track's context menu, covering
 * tags from assets and files, status pages from a live stream and its caching, and cancelling.
 * Each test starts a local HTTP server and registers an AudioService binder for binds. It then
 * opens a screen, runs the playlist service that fills the list and points a track at a chosen
 * source. It picks the menu entry and waits on the main looper for the dialog. The fields status,
 * body and hold let a test shape the server's answer, and requests and lastPath record what the
 * screen asked for.
 */
package com.velrovan.nikitalagurohani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The track info dialog of both audio screens, asked for through the track context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Traced through the live stream test, the screen shows 3 and 5 in the current-listeners line,
     * 10 as the peak, 100 as the maximum and 128 as the bitrate. Everything after the sixth comma
     * becomes the song title, commas included.
     */
    private static final String STATUS_PAGE =
            "<html><body>3,1,10,100,5,128,Some Band - A Song, Live</body></html>";

    private HttpServer server;
    /** The screens only hold it weakly, through its binder. */
    private AudioService service;
    private String serverUrl;
    /**
     * Counts every request the server receives; tests read it to tell whether a result was cached
     * or asked for again.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Written on server pool threads and read by the test thread, hence volatile, like the fields
     * below.
     */
    private volatile String lastPath;
    private volatile int status = 200;
    private volatile String body = STATUS_PAGE;
    /**
     * When set, each request waits on the latch for up to ten seconds before it is answered, which
     * keeps a load in progress; stopServer releases it so no handler thread is left waiting.
     */
    private volatile CountDownLatch hold;

    @Before
    public void startServer() throws Exception {
        // Port 0 makes the system choose a free loopback port, which serverUrl then reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            lastPath = exchange.getRequestURI().getPath();
            requests.incrementAndGet();
            try {
                // The wait happens after the request is counted, so a test can see the request
                // arrive while its answer is still held back.
                if (hold != null) {
                    hold.await(10, TimeUnit.SECONDS);
                }
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Application app = RuntimeEnvironment.getApplication();
        // The service is created by hand and its binder registered, so every bindService for
        // AudioService from a screen returns this binder.
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
    }

    @After
    public void stopServer() {
        if (hold != null) {
            hold.countDown();
        }
        server.stop(0);
    }

    @Test
    public void assetTrackShowsTagsReadFromTheFile() {
        // Every asset file descriptor is mapped to the single key "asset", so the metadata added
        // under that key is found for whichever asset the retriever opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio333706 screen = open(Audio333706.class).get();
        // Track 0 of this screen is expected to be a bundled asset, which isAsset() confirms
        // before the dialog is checked.
        AudioItem track = item(screen, 0);
        assertTrue(track.isAsset());

        Dialog info = askForInfo(screen, 0);

        assertEquals(track.title, shown(info, R.id.title_text));
        assertEquals("Some Band", shown(info, R.id.artist_text));
        assertEquals("First Album", shown(info, R.id.album_text));
        assertEquals("1999", shown(info, R.id.year_text));
        assertEquals(orEmpty(track.description), shown(info, R.id.description_text));
        // An asset has no stream status, so that section is hidden and shown() yields "".
        assertEquals("", shown(info, R.id.shoutcast_text));
    }

    @Test
    public void fileTrackShowsItsTagsAndHidesTheOnesItLacks() {
        // Metadata is keyed by path; plain.mp3 gets none, so the loader finds no tags for it.
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Band");
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2004");
        Audio333709 screen = open(Audio333709.class).get();
        AudioItem tagged = item(screen, 0);
        // The uri is replaced after the list is loaded but before the menu is used, so the info
        // loader reads this path rather than the track's own.
        tagged.uri = "/music/tagged.mp3";
        AudioItem plain = item(screen, 1);
        plain.uri = "/music/plain.mp3";

        Dialog info = askForInfo(screen, 0);
        assertEquals("Some Band", shown(info, R.id.artist_text));
        assertEquals("", shown(info, R.id.album_text));
        assertEquals("2004", shown(info, R.id.year_text));

        // The first dialog must be cancelled and removed, or the second request would find the
        // old, already prepared dialog.
        close(screen, info);
        info = askForInfo(screen, 1);
        assertEquals(plain.title, shown(info, R.id.title_text));
        assertEquals("", shown(info, R.id.artist_text));
        assertEquals("", shown(info, R.id.year_text));
        assertEquals(orEmpty(plain.description), shown(info, R.id.description_text));
    }

    @Test
    public void liveStreamShowsTheServerStatusPageOnBothScreens() {
        // The same stream check runs on both screen classes with one shared server, so lastPath
        // always holds the latest request.
        for (Class<? extends Activity> type : new Class[] {Audio333706.class, Audio333709.class}) {
            Activity screen = open(type).get();
            int index = streamIndex(screen);
            AudioItem stream = item(screen, index);
            stream.uri = serverUrl;

            Dialog info = askForInfo(screen, index);

            String newLine = System.getProperty("line.separator");
            // With serverUrl ending in "/", the status page is asked for at the path /7.html.
            assertEquals("/7.html", lastPath);
            // The title section joins the track title, two line separators and the song title from
            // the status page.
            assertEquals(stream.title + newLine + newLine + "Some Band - A Song, Live", shown(info, R.id.title_text));
            assertEquals(screen.getString(R.string.metadata_status_online) + newLine
                    + screen.getString(R.string.metadata_current_listeners, 3, 5) + newLine
                    + screen.getString(R.string.metadata_peak_listeners, 10) + newLine
                    + screen.getString(R.string.metadata_max_listeners, 100) + newLine
                    + screen.getString(R.string.metadata_bitrate, 128), shown(info, R.id.shoutcast_text));
        }
    }

    @Test
    public void unreadableStatusPageIsRememberedAcrossRotation() {
        // A body without the comma-separated fields cannot be read as a status page.
        body = "<html><body>Not a status page</body></html>";
        ActivityController<Audio333709> controller = open(Audio333709.class);
        int index = streamIndex(controller.get());
        AudioItem stream = item(controller.get(), index);
        stream.uri = serverUrl;

        Dialog info = askForInfo(controller.get(), index);
        assertEquals(stream.title, shown(info, R.id.title_text));
        assertEquals(orEmpty(stream.description), shown(info, R.id.description_text));
        assertEquals("", shown(info, R.id.shoutcast_text));
        // One request so far; the rest of the test shows that no second one is made.
        assertEquals(1, requests.get());

        close(controller.get(), info);
        // recreate() gives a new activity instance whose list is rebuilt, so the stream's uri is
        // set again below; requests still being 1 afterwards shows the unreadable page was
        // remembered across the recreation.
        controller.recreate();
        awaitTracks(controller.get());
        item(controller.get(), index).uri = serverUrl;
        info = askForInfo(controller.get(), index);
        assertEquals(stream.title, shown(info, R.id.title_text));
        assertEquals(1, requests.get());
    }

    @Test
    public void errorStatusIsAskedForAgainWhileNoConnectionIsNot() throws Exception {
        // An HTTP error answer is not remembered: both asks below reach the server, and
        // lastBadHtml stays null.
        status = 500;
        Audio333706 screen = open(Audio333706.class).get();
        int index = streamIndex(screen);
        AudioItem stream = item(screen, index);
        stream.uri = serverUrl;

        Dialog info = askForInfo(screen, index);
        assertEquals(stream.title, shown(info, R.id.title_text));
        close(screen, info);
        close(screen, askForInfo(screen, index));
        assertEquals(2, requests.get());
        assertNull(screen.lastBadHtml);

        int closedPort;
        // The socket is bound to a free port and closed at once, so nothing is expected to listen
        // there and connecting fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        stream.uri = "http://127.0.0.1:" + closedPort + "/";
        info = askForInfo(screen, index);
        assertEquals(stream.title, shown(info, R.id.title_text));
        // A failed connection, unlike an error status, is remembered under the stream's uri.
        assertEquals(stream.uri, screen.lastBadHtml);
    }

    @Test
    public void assetThatCannotBeOpenedToastsOnOneScreenAndShowsTheItemOnTheOther() {
        Audio333706 first = open(Audio333706.class).get();
        // The asset name is expected not to exist, so opening it fails on this screen.
        item(first, 0).uri = "missing.wav";
        chooseTrackInfo(first, 0);
        // The failure is shown as a toast; afterwards neither dialog id 3 nor 2 exists and the
        // pending item is cleared.
        awaitMain(() -> first.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(first).getDialogById(3));
        assertNull(shadowOf(first).getDialogById(2));
        assertNull(first.pendingItem);

        Audio333709 second = open(Audio333709.class).get();
        AudioItem track = item(second, 0);
        track.uri = "missing.wav";
        // On the other screen the same failure still opens the dialog, with only title and
        // description filled.
        Dialog info = askForInfo(second, 0);
        assertEquals(track.title, shown(info, R.id.title_text));
        assertEquals(orEmpty(track.description), shown(info, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheRequest() {
        // The latch keeps the server's answer back, so the progress dialog stays up while the
        // request is open.
        hold = new CountDownLatch(1);
        Audio333706 screen = open(Audio333706.class).get();
        int index = streamIndex(screen);
        item(screen, index).uri = serverUrl;
        chooseTrackInfo(screen, index);
        // Waiting for the request to arrive ensures the task is running before it is cancelled.
        awaitMain(() -> requests.get() == 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        InfoLoader task = screen.pendingTask;
        assertNotNull(task);

        progress.cancel();
        // The answer is released only after the cancel, so the task finishes cancelled rather than
        // with a result.
        hold.countDown();
        awaitMain(() -> task.getStatus() == AsyncTask.Status.FINISHED);

        assertTrue(task.isCancelled());
        assertNull(screen.pendingTask);
        assertFalse(screen.showingTrackInfo);
        // The latest dialog is still the progress dialog, so no info dialog was shown after the
        // cancel.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    /** Starts a screen and waits until it lists its tracks, running the playlist service it asks for. */
    private <T extends Activity> ActivityController<T> open(Class<T> type) {
        // setup() creates, starts, resumes and shows the activity before waiting for its tracks.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        awaitTracks(controller.get());
        return controller;
    }

    private void awaitTracks(Activity screen) {
        awaitMain(() -> {
            Intent started;
            // Started services are not run by the test framework, so each pass creates the
            // playlist service and calls onHandleIntent on the main thread, which lets the list
            // fill synchronously.
            while ((started = shadowOf(screen.getApplication()).getNextStartedService()) != null) {
                Object manager = Robolectric.buildService(serviceOf(started), started).create().get();
                if (manager instanceof Audio333706_PlaylistManager) {
                    ((Audio333706_PlaylistManager) manager).onHandleIntent(started);
                }
                else if (manager instanceof Audio333709_PlaylistManager) {
                    ((Audio333709_PlaylistManager) manager).onHandleIntent(started);
                }
            }
            // The adapter can still be null before the screen sets it, hence the null check before
            // the item count.
            return adapter(screen) != null && adapter(screen).getItemCount() > 0;
        });
    }

    private static Class<? extends Service> serviceOf(Intent intent) {
        try {
            // The checked exception is turned into an AssertionError so the helper can be called
            // inside lambdas.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        }
        catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static android.support.v7.widget.RecyclerView list(Activity screen) {
        // Any screen that is not an Audio333706 is cast to Audio333709; another class would throw
        // ClassCastException.
        return screen instanceof Audio333706 ? ((Audio333706) screen).recyclerView : ((Audio333709) screen).recyclerView;
    }

    private static AudioListAdapter adapter(Activity screen) {
        return (AudioListAdapter) list(screen).getAdapter();
    }

    private static AudioItem item(Activity screen, int index) {
        return (AudioItem) adapter(screen).getItem(index);
    }

    private static int streamIndex(Activity screen) {
        for (int i = 0; i < adapter(screen).getItemCount(); i++) {
            if (item(screen, i).type.isLiveStream()) {
                return i;
            }
        }
        // Fails the test when the list has no live stream.
        throw new AssertionError("no live stream in the list");
    }

    /** Long-press menu of a track, then its "track info" entry. */
    private static void chooseTrackInfo(Activity screen, int index) {
        ArrayList<View> rows = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the title, ignoring case, so
        // the filter below keeps only exact matches; get(0) throws when no such row is laid out.
        list(screen).findViewsWithText(rows, item(screen, index).title, View.FIND_VIEWS_WITH_TEXT);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows.removeIf(row -> !((TextView) row).getText().toString().equals(item(screen, index).title));
        rows.removeIf(row -> !((TextView) row).getText().toString().equals(item(screen, index).title));
        // createContextMenu fills the builder through the screen's own menu creation, as a long
        // press would.
        rows.get(0).createContextMenu(menu);
        String label = screen.getString(R.string.audio_context_menu_track_info);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            // contentEquals is used because a menu title is a CharSequence, not necessarily a
            // String.
            if (label.contentEquals(entry.getTitle())) {
                screen.onContextItemSelected(entry);
                return;
            }
        }
        throw new AssertionError("no track info entry");
    }

    private static Dialog askForInfo(Activity screen, int index) {
        chooseTrackInfo(screen, index);
        awaitMain(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // Requiring a title_text view tells the info dialog apart from a progress dialog shown
            // while loading.
            return latest != null && latest.isShowing() && latest.findViewById(R.id.title_text) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Closes the info dialog as the back key does. Robolectric prepares a managed dialog only when
     * it creates it, where a device does so on each show, so it is dropped as well.
     */
    private static void close(Activity screen, Dialog info) {
        info.cancel();
        screen.removeDialog(2);
    }

    /** The text of a section, or "" when the section is hidden. */
    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Both INVISIBLE and GONE count as hidden and give "".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static String orEmpty(String text) {
        return text == null ? "" : text;
    }

    /** Runs the main loop until the condition holds, for at most ten seconds. */
    private static void awaitMain(BooleanSupplier condition) {
        // The deadline is ten seconds of wall time; each pass idles the main looper, so results
        // posted from background threads arrive before the condition is checked.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails only after a check has missed past the deadline; the sleep then gives
            // background threads time to progress.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
