/*
 * Plays one Playlist at a time with a single MediaPlayer, which is recreated for each track.
 * Commands arrive as start intents whose action is ACTION plus a verb. A screen binds to the
 * service to hand over the playlist and to read state, positions and the current item. Every state
 * change goes through setState, which copies the state into the playlist and broadcasts
 * STATE_CHANGED. play() announces TRACK_CHANGED and the now-playing text before preparing. Track
 * end and errors come back through the listener callbacks, which move to the next track, stop, or
 * report a failure.
 */
package com.velrovan.nikitalagurohani;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Started and bound service that plays one playlist with a MediaPlayer. It takes PLAY, PAUSE,
 * STOP, PREVIOUS and NEXT commands and broadcasts its state, the now-playing text, seek
 * positions, track changes and errors to the audio screens.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION = "com.velrovan.nikitalagurohani.audio.action.";
	private static final String BROADCAST = "com.velrovan.nikitalagurohani.broadcast.";
	private static final String EXTRA = "com.velrovan.nikitalagurohani.extra.";

	// Playback errors since a screen last reset it (screens reset it when they hand over a list or a command)
	public int errorCount;

	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * When true, a freshly prepared track waits in Paused instead of starting; the same-track
	 * branch of PLAY resets it to false.
	 */
	private boolean startPaused;
	private AudioItem currentItem;
	// Asset path or address of the loaded track, which tells one list's track from another's
	private String currentSource;

	public String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION + "STOP";
	}

	public String getPreviousAction()
	{
		return ACTION + "PREVIOUS";
	}

	public String getNextAction()
	{
		return ACTION + "NEXT";
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent has no action, matches no command and changes nothing.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action))
		{
			// PLAY is ignored when there is no playlist or the playlist is empty.
			if (playlist == null || playlist.size() == 0)
				return START_NOT_STICKY;
			// TRACK_INDEX defaults to the playlist's current index, and an index the playlist
			// calls invalid falls back to 0.
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
			if (!playlist.isValidIndex(index))
				index = 0;
			// The loaded track resumes or keeps playing; any other track starts from the beginning
			if (state != PlaybackState.Stopped && sourceOf(playlist.getItem(index)).equals(currentSource))
			{
				playlist.setCurrentIndex(index);
				startPaused = false;
				if (state == PlaybackState.Paused)
				{
					// Only Paused resumes here. Playing just carries on. For Preparing, onPrepared
					// starts the track when it is ready, because startPaused is now false.
					player.start();
					setState(PlaybackState.Playing);
				}
			}
			else
			{
				play(index);
			}
		}
		else if (getPauseAction().equals(action))
		{
			if (state == PlaybackState.Playing)
			{
				// Pause acts only while Playing; during Preparing it does nothing, so the track
				// still starts once it is prepared.
				player.pause();
				setState(PlaybackState.Paused);
			}
		}
		else if (getStopAction().equals(action))
		{
			stop();
		}
		else if (getNextAction().equals(action))
		{
			// next(MANUAL) decides whether there is a track to move to; when it returns false, the
			// current playback carries on unchanged.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
				play(playlist.getCurrentIndex());
		}
		else if (getPreviousAction().equals(action))
		{
			if (playlist != null && playlist.size() > 0)
			{
				// previous() always runs for a non-empty list, and the track it lands on restarts
				// from the beginning, even if it is the one already loaded.
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Releasing the player frees the MediaPlayer's native resources when the service ends.
		releasePlayer();
		super.onDestroy();
	}

	private String sourceOf(AudioItem item)
	{
		// Asset items are resolved against the playlist's folder, so folder "audio" and uri
		// "a.mp3" give "audio/a.mp3"; other addresses are used as they are. This string is what
		// onStartCommand compares with currentSource.
		return item.isAsset() ? playlist.folder + "/" + item.uri : item.uri;
	}

	/*
	 * Load the given track of the playlist and play it once it is prepared
	 */
	private void play(int index)
	{
		// The old player is released first, which also clears currentSource until the new one is
		// set below.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		currentSource = sourceOf(currentItem);
		// Both broadcasts go out before loading starts, so screens show the new title even if
		// setting the source then fails.
		sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
			.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (currentItem.isAsset())
			{
				// Assets are opened by descriptor, with offset and length marking the track inside
				// the packed file; the descriptor is closed once setDataSource has taken it.
				AssetFileDescriptor afd = getAssets().openFd(currentSource);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			else
			{
				player.setDataSource(currentSource);
			}
			setState(PlaybackState.Preparing);
			// prepareAsync returns at once; onPrepared or onError later moves the state on from
			// Preparing.
			player.prepareAsync();
		}
		catch (IOException e)
		{
			// A source that cannot be opened counts as a playback error: playback stops, and ERROR
			// is broadcast with the exception's text.
			fail(e.toString());
		}
	}

	private void stop()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		currentSource = null;
	}

	private void fail(String message)
	{
		errorCount++;
		// stop() runs before the ERROR broadcast, so receivers already see the Stopped state.
		stop();
		sendBroadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		// The state is mirrored into the playlist only when one is set; the broadcast goes out
		// either way.
		if (playlist != null)
			playlist.playbackState = newState;
		// This service always sends 0 as PLAYER_TYPE.
		sendBroadcast(new Intent(BROADCAST + "STATE_CHANGED")
			.putExtra(EXTRA + "STATE", newState.name())
			.putExtra(EXTRA + "PLAYER_TYPE", 0));
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// With startPaused set, the prepared track is not started and waits in Paused at its start
		// until PLAY resumes it.
		if (startPaused)
		{
			setState(PlaybackState.Paused);
		}
		else
		{
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// The playlist applies the repeat mode and the shuffle order
		if (playlist.next(Playlist.AdvanceReason.TRACK_ENDED))
			play(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		fail("MediaPlayer error " + what + " (" + extra + ")");
		return true;
	}

	public void setStartPaused(boolean startPaused)
	{
		this.startPaused = startPaused;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public PlaybackState getPlaybackState()
	{
		return state;
	}

	public String getNowPlayingText()
	{
		if (currentItem == null)
			return "";
		// The title is preferred; a null or empty title shows the address instead.
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	/**
	 * True once the track is prepared, so its position and duration are known.
	 */
	public boolean isReady()
	{
		// Preparing and Stopped both give false, so position and duration read -1 and seeks are
		// ignored until the track is prepared.
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public int getCurrentPosition()
	{
		return isReady() ? player.getCurrentPosition() : -1;
	}

	public int getDuration()
	{
		return isReady() ? player.getDuration() : -1;
	}

	public void seekTo(int position)
	{
		if (isReady())
		{
			player.seekTo(position);
			// POSITION_CHANGED is sent at once with the requested position, not when the seek
			// completes.
			sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED")
				.putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming()
	{
		// Only http or https items count, and only while the service is not Stopped; a paused
		// remote track still counts as streaming.
		return state != PlaybackState.Stopped && currentItem != null && currentItem.isRemote();
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		// Without a playlist, the modes read as OFF and SEQUENTIAL, and setRepeatMode is ignored.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
