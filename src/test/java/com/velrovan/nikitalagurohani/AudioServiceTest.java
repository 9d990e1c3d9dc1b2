/*
 * Tests AudioService and its helpers through AudioScreenTest's harness, built for Audio333709 with
 * five rows and reused for its app, service, run and wait. send starts the service with an action
 * and a track index extra, then pumps the started intents. playlist builds the Audio333709 list
 * from resource arrays through Playlist.Expander and installs it on the service, so track-end
 * tests run without opening a screen. Track length comes from the shadow media player: 1000 ms by
 * default, or longer where a test replaces the provider, so a wait of that length reaches a
 * track's end.
 */
package com.velrovan.nikitalagurohani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The rules the audio jobs rest on: how the service advances at a track's end, the modes kept in
 * preferences, the seek bar and its time text, previous/next while another list plays, the share
 * text and a track that cannot be opened.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Never run as a test here; only its helpers and fields are used.
     */
    private AudioScreenTest screens;
    private AudioService service;

    @Before
    public void setUp() {
        screens = new AudioScreenTest("Audio333709", 5);
        screens.setUp();
        // The service built and bound by the harness's setUp.
        service = screens.service;
    }

    private void send(String action, int index) throws Exception {
        // The intent has no component: the action alone selects the job, and the extra selects the
        // track.
        service.onStartCommand(new Intent(action).putExtra("com.velrovan.nikitalagurohani.extra.TRACK_INDEX", index), 0, 1);
        screens.run();
    }

    /** The screen's list as its playlist manager expands it: two songs, the two listed ones and the stream. */
    private Playlist playlist() {
        Resources res = screens.app.getResources();
        // The two constructor arguments are passed as they stand; folder is set to the screen's
        // name, as that screen's manager would.
        Playlist.Expander expander = new Playlist.Expander("test", "Radio");
        expander.folder = "Audio333709";
        Playlist playlist = expander.setTracks(res.getStringArray(R.array.Audio333709_track_files),
                res.getStringArray(R.array.Audio333709_track_titles),
                res.getStringArray(R.array.Audio333709_track_descriptions),
                res.getStringArray(R.array.Audio333709_track_types)).expand();
        // Replaces whatever list the service held, so the indexes below refer to this list.
        service.setPlaylist(playlist);
        return playlist;
    }

    @Test
    public void trackEndFollowsRepeatMode() throws Exception {
        Playlist playlist = playlist();
        // Index 4 is the last of the five tracks; with repeat off, the service stops when that
        // track's 1000 ms runs out.
        send(service.getPlayAction(), 4);
        screens.wait(1000);
        assertTrue("repeat off stops after the last track", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 3);
        screens.wait(1000);
        // ONE_TRACK restarts track 3 from position 0 rather than moving on.
        assertEquals(3, playlist.getCurrentIndex());
        assertEquals(0, service.getCurrentPosition());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last track wraps to index 0 and playback continues.
        send(service.getNextAction(), 0);
        screens.wait(1000);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackEndFollowsShuffleOrder() throws Exception {
        Playlist playlist = playlist();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> order = new ArrayList<>();
        // Reshuffles up to 60 times until the order differs from 0 to 4, so shuffled playback can
        // be told apart from sequential. Each round records five manual advances from index 0, and
        // if every shuffle gives the plain order, the loop ends with it anyway.
        for (int tries = 0; tries < 60 && (order.isEmpty() || order.equals(Arrays.asList(0, 1, 2, 3, 4))); tries++) {
            playlist.setCurrentIndex(0);
            playlist.shuffle();
            order.clear();
            for (int i = 0; i < 5; i++, playlist.next(Playlist.AdvanceReason.MANUAL)) {
                order.add(playlist.getCurrentIndex());
            }
        }
        send(service.getPlayAction(), 0);
        for (int i = 1; i < 6; i++) {
            screens.wait(1000);
            // i % 5 wraps the expected order: the fifth track end (i = 5) goes back to the first
            // entry, since repeat is ALL_TRACKS.
            assertEquals(order.get(i % 5).intValue(), playlist.getCurrentIndex());
        }
    }

    @Test
    public void savedModesComeBackInTheOtherScreen() throws Exception {
        screens.open();
        // The modes are set in one screen, which is then destroyed; the second screen below shares
        // the same app and service.
        screens.menu(R.id.shuffle_mode_on);
        screens.menu(R.id.repeat_mode_single);
        screens.controller.pause().stop().destroy();

        AudioScreenTest other = new AudioScreenTest("Audio333706", 5);
        other.app = screens.app;
        other.service = service;
        other.open();
        Menu menu = shadowOf(other.controller.get()).getOptionsMenu();
        // Calls onPrepareOptionsMenu directly, so the check states are set from the stored modes
        // before they are read.
        other.controller.get().onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        ColorFilter active = ((ImageView) other.view(R.id.play)).getColorFilter();
        assertEquals(active, ((ImageView) other.view(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(active, ((ImageView) other.view(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void seekBarDragSeeksAndTimeTextFollows() throws Exception {
        // Seconds are truncated, so 999 ms is "0:00". Below an hour the text is minutes and
        // seconds, as in 65000 ms as "1:05", and hours appear when needed, as in 3661000 ms as
        // "1:01:01".
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("1:01:01", TimeFormat.format(3661000));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        screens.open();
        SeekBar seekBar = (SeekBar) screens.view(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        assertEquals("0:05", screens.text(R.id.time_total));
        // fromUser set to true stands for a drag: the service seeks to 2500 ms, which shows as
        // "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        screens.run();
        assertEquals(2500, service.getCurrentPosition());
        assertEquals("0:02", screens.text(R.id.time_current));
        screens.wait(1000);
        // A further second of playback takes progress past 3000 ms, shown as "0:03".
        assertTrue(seekBar.getProgress() > 3000);
        assertEquals("0:03", screens.text(R.id.time_current));
    }

    @Test
    public void previousAndNextOnlyMoveTheListWhileAnotherListPlays() throws Exception {
        // Tracks of 60 seconds, so nothing ends during the waits in this test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        screens.open();
        Playlist playing = service.getPlaylist();
        AudioScreenTest other = new AudioScreenTest("Audio333706", 5);
        other.app = screens.app;
        other.service = service;
        other.open();
        // Half a second of playback gives a nonzero position to compare later.
        screens.wait(500);
        int position = service.getCurrentPosition();
        // Taps in the second screen must leave the playing list, its index 0 and its position
        // untouched.
        other.tap(R.id.next);
        other.tap(R.id.next);
        other.tap(R.id.prev);
        assertTrue(other.row(0).isActivated());
        assertFalse(other.row(1).isActivated());
        assertEquals(playing, service.getPlaylist());
        assertEquals(0, playing.getCurrentIndex());
        assertTrue(service.getCurrentPosition() >= position);

        // the same file name in the other list is another track, played from its start
        other.row(0).performClick();
        // Clicking a row switches the service to the other screen's list, whose folder is
        // Audio333706, and its first item starts from the beginning, so the position falls below
        // the earlier one.
        other.run();
        assertNotEquals(playing, service.getPlaylist());
        assertEquals("Audio333706", service.getPlaylist().folder);
        assertTrue(service.getCurrentPosition() < position);
        assertEquals(service.getPlaylist().getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shareTextParts() throws Exception {
        screens.open();
        String stream = screens.app.getString(R.string.live_stream_url);
        // Row 4 is the live stream; the share text appends its URL after a space.
        screens.row(4).performClick();
        screens.run();
        screens.menu(R.id.share);
        assertEquals(screens.app.getString(R.string.listening_to, "Live Radio") + " " + stream,
                shadowOf(screens.controller.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        screens.menu(R.id.stop);
        AudioItem item = service.getPlaylist().getItem(4);
        // Once album, artist and year are set, they appear in parentheses as artist, album, year,
        // and the URL becomes part of the listening_to format argument.
        item.album = "LP";
        item.artist = "Band";
        item.year = "1999";
        screens.menu(R.id.share);
        assertEquals(screens.app.getString(R.string.listening_to, "Live Radio (Band, LP, 1999) " + stream),
                shadowOf(screens.controller.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void unreachableStreamShowsTheError() throws Exception {
        String stream = screens.app.getString(R.string.live_stream_url);
        // Makes the shadow player throw when it opens the stream URL.
        ShadowMediaPlayer.addException(DataSource.toDataSource(stream), new IOException("no server"));
        screens.open();
        // Reset after opening, so the count reflects only the failed stream: it must rise by
        // exactly one.
        service.errorCount = 0;
        screens.row(4).performClick();
        screens.run();
        assertTrue(service.isStopped());
        assertEquals(1, service.errorCount);
        // The error's message is shown in the track title view.
        assertTrue(screens.text(R.id.track_title), screens.text(R.id.track_title).contains("no server"));
        assertEquals(android.view.View.VISIBLE, screens.view(R.id.play).getVisibility());
    }
}
