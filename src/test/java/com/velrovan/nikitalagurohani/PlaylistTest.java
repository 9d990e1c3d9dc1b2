/*
 * Checks Playlist on its own, without services or screens. It covers how next and previous move
 * the current index under each repeat and shuffle mode, how lists and items are compared and
 * searched, and how Playlist.Expander turns a remote M3U entry into tracks. Lists come from
 * list(size): items t0.wav, t1.wav and so on, all under the id p, so two lists of equal size start
 * out alike. The expansion test serves M3U text from a local HttpServer and checks the merged
 * tracks, cancellation and an HTTP error.
 */
package com.velrovan.nikitalagurohani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The playlist rules the player relies on, and expanding a remote M3U entry. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist list(int size) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            items.add(new AudioItem("t" + i + ".wav", "Track " + i, "", AudioItem.Type.FILE));
        }
        Playlist playlist = new Playlist(items);
        // Every list gets the same id, so isSameAs compares lists by content unless a test changes
        // the id.
        playlist.id = "p";
        return playlist;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = list(3);
        p.setCurrentIndex(2);
        // The default repeat mode stops at the end when a track finishes: next returns false and
        // index 2 stays.
        assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        // A manual next wraps from the last index, 2, to 0 even without repeat.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays a finished track, so index 0 stays, yet a manual next still moves on
        // to 1.
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps on track end too, from 2 to 0, and previous wraps back from 0 to 2.
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        assertFalse(list(0).next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffledOrderStartsAtTheCurrentTrackAndPlaysEachOnce() {
        Playlist p = list(6);
        Playlist plain = list(6);
        p.setCurrentIndex(3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle() builds the play order starting from the current index, 3.
        p.shuffle();
        assertTrue(p.sharesOrderWith(p));
        // An unshuffled list of the same items does not share the shuffled order.
        assertFalse(p.sharesOrderWith(plain));

        List<Integer> order = new ArrayList<>();
        order.add(p.getCurrentIndex());
        // Advancing on track end until next returns false walks the whole shuffled order once.
        while (p.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            order.add(p.getCurrentIndex());
        }
        assertEquals(6, order.size());
        // Six entries and six distinct values: every track played exactly once.
        assertEquals(6, new HashSet<>(order).size());
        p.previous();
        // previous from the last track steps back to order[4], its predecessor in the shuffled
        // order, not to index minus one.
        assertEquals(order.get(4), Integer.valueOf(p.getCurrentIndex()));
    }

    @Test
    public void aListRestoredInShuffleModePlaysAShuffledOrder() {
        Playlist p = list(12);
        // shuffleMode is set without calling shuffle(), as after restoring a saved list, and next
        // must still follow a shuffled order.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(0);
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            p.next(Playlist.AdvanceReason.MANUAL);
            order.add(p.getCurrentIndex());
        }
        assertEquals(12, new HashSet<>(order).size());
        // In plain order, twelve manual steps from 0 would give 1 to 11 and then 0; the shuffled
        // walk must differ from that.
        assertFalse(order.equals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 0)));

        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(4);
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(5, p.getCurrentIndex());
    }

    @Test
    public void sameListsAndItemsAreFound() {
        Playlist p = list(3);
        assertTrue(p.isSameAs(list(3)));
        Playlist other = list(3);
        // Equal items under a different id make a different list.
        other.id = "q";
        assertFalse(p.isSameAs(other));
        Playlist retitled = list(3);
        retitled.getItem(1).title = "Other";
        assertFalse(p.isSameAs(retitled));
        assertFalse(p.isSameAs(list(2)));

        // indexOf with an item compares by value, so a new but equal item is found at 1.
        assertEquals(1, p.indexOf(new AudioItem("t1.wav", "Track 1", "", AudioItem.Type.FILE)));
        assertEquals(-1, p.indexOf(retitled.getItem(1)));
        // Searching by uri ignores the changed title and finds the item at 1.
        assertEquals(1, p.indexOf(retitled.getItem(1).uri));
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(p.getItem(0), null));
    }

    @Test
    public void remoteListExpandsToItsTracksAndStopsWhenCancelledOrUnreadable() throws Exception {
        // A one-element array lets the handler lambda reach an expander created later in the test.
        final Playlist.Expander[] running = new Playlist.Expander[1];
        // Port 0 takes any free loopback port; base reads the chosen port back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/cancel.m3u")) {
                // Cancels the running expander while its request for this list is being served.
                running[0].cancel();
            }
            // gone.m3u sends the same body with 404, so the failure comes from the status code
            // alone.
            int code = exchange.getRequestURI().getPath().equals("/gone.m3u") ? 404 : 200;
            // Header, comment, absolute address, blank line and relative path: only the two
            // addresses should become tracks.
            byte[] body = "#EXTM3U\n# a comment\nhttp://127.0.0.1/a.mp3\n\nsub/b.mp3\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            String[] files = {"track_01.wav", base + "list.m3u", "http://localhost:8000/"};
            String[] texts = {"One", "List", "Live"};
            String[] types = {"file", "playlist", "stream"};
            Playlist.Expander expander = new Playlist.Expander("id", "Title");
            expander.folder = "Audio333706";
            Playlist p = expander.setTracks(files, texts, texts, types).expand();
            // Three entries become four: the file, the two tracks from the list and the stream.
            assertEquals(4, p.size());
            assertEquals("track_01.wav", p.getUri(0));
            assertEquals("http://127.0.0.1/a.mp3", p.getUri(1));
            // The relative sub/b.mp3 resolves against the list's address, giving base plus
            // sub/b.mp3.
            assertEquals(base + "sub/b.mp3", p.getUri(2));
            assertEquals(AudioItem.Type.FILE, p.getItem(2).type);
            assertTrue(p.getItem(3).type.isLiveStream());
            assertEquals("Audio333706", p.folder);
            assertEquals("id", p.id);
            assertFalse(expander.isRunning());

            files[1] = base + "cancel.m3u";
            running[0] = new Playlist.Expander("id", "Title");
            // A cancelled expansion returns null instead of a partial list.
            assertNull(running[0].setTracks(files, texts, texts, types).expand());
            assertTrue(running[0].isCancelled());

            files[1] = base + "gone.m3u";
            assertNull(new Playlist.Expander("id", "Title").setTracks(files, texts, texts, types).expand());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
