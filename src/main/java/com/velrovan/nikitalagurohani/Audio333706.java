/*
 * Runs a screen that lists one playlist's audio tracks and drives playback through a bound
 * AudioService, with play, pause, previous, next, seek, shuffle and repeat controls. onCreate
 * either builds the playlist from resource arrays or asks Audio333706_PlaylistManager to load or
 * expand it, and the manager's broadcasts later install the result through
 * PlaylistManagerReceiver. onStart binds the service and registers receivers, and onStop undoes
 * both. Service broadcasts update the title, seek bar and buttons only while the service plays
 * this activity's playlist, as isPlayingThisPlaylist decides. Shuffle and repeat modes are kept in
 * shared preferences and reapplied whenever the playlist object is replaced. Per-track context
 * menus set ringtones through a two-stage permission flow, share text, fetch track info in
 * background tasks shown in dialogs, and manage the audio cache.
 */
package com.velrovan.nikitalagurohani;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives button clicks through onClick, and the list adapter calls back into
 * onPlaylistItemSelected for taps and onCreateItemContextMenu for long presses, passing the row
 * index as the track index.
 */
public class Audio333706 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {

	// MenuItem for refresh action item
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once the item is found, and the flag survives
	 * rotation in the saved state.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Expandable playlists are saved in onStop and may be reloaded or re-expanded in onRestart;
	 * fixed playlists built from resources skip both.
	 */
	private boolean playlistExpandable;

	/**
	 * Set only on first creation; whichever of setupAdapter or onServiceConnected first sees both
	 * a playlist and a connected service consumes it and clears it, so autoplay happens at most
	 * once.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the instance is retained for a configuration change and cleared again in onPause.
	 */
	private boolean configRetained;

	// Service connection for binding to playback service
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service; the cast assumes the service returns
			// a ServiceBinder.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Must follow the assignment above, because updateSeekBar reads audioService to decide
			// whether the seek bar is enabled.
			updateSeekBar();

			// A paused service makes the current-time text blink, the same signal the Paused
			// broadcast gives.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				blinker.start();
			}
			// Reconciles the two playlists: the service gets ours when it has none, or we adopt
			// the service's object when both describe the same tracks, so its current index and
			// state carry over.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {

					// Service is not using a playlist, so assign it ours
					audioService.setPlaylist(playlist);
					// The error count is reset each time the service receives a new playlist, both
					// here and elsewhere in this class.
					audioService.errorCount = 0;
					audioService.setStartPaused(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {

					// Service has its own playlist but it is the same as our playlist,
					// so we will adopt the service's version
					playlist = servicePlaylist;
					audioService.errorCount = 0;
					audioService.setStartPaused(false);

					// Update adapter
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// If autoplay is enabled, play the first track, under the same rule as setupAdapter
				if (autoPlayPending) {
					// Same rule as setupAdapter: track 0 plays when the service is stopped, or
					// when it is paused on some other playlist; a pause on this playlist keeps its
					// position. The flag is cleared either way.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist)))
						playTrack(0);
					autoPlayPending = false;
				}

			}

			// Indicators show the saved preferences rather than the service's modes, since the
			// preferences are what setPlaylistMode and setRepeatMode write.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its reference, so code that tests
			// audioService for null still sees a service object.
			serviceBound = false;
		}
	};

	// Service connection for binding to cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// On connect, the cache service is asked to queue this activity's cache file name.
			cacheService.queueFile(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The loader reference is dropped together with the connection.
			cacheLoader = null;
		}
	};

	// Audio service
	private boolean serviceBound = false;
	/**
	 * Guards against a second bindService call between requesting the bind and the connection
	 * callback; onStart and playTrack set it.
	 */
	private boolean bindRequested = false;
	private AudioService audioService;

	// Cache service
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheLoader cacheLoader;

	// Create a blinker for the "LOADING..." text
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Custom dialog ids
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int GET_TRACK_INFO_DIALOG_ID = 3;

	// Context menu groups
	private static final int RINGTONE_MENU_GROUP = 1;
	private static final int NOTIFICATION_MENU_GROUP = 2;
	private static final int ALARM_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4;
	private static final int TRACK_INFO_MENU_GROUP = 6;

	// Main content views
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;

	// Track info cache
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched and the task fetching it; both are cleared when the
	 * info arrives, the fetch fails or the progress dialog is cancelled.
	 */
	AudioItem pendingItem;
	InfoLoader pendingTask;
	/**
	 * Compared against a stream URI in differsFromLastBad; a match makes onPrepareDialog skip the
	 * stream request and show the info directly. It is kept in the saved state under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/*
	 * Receiver for audio service broadcasts
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handle whatever actions have been passed to us
			String action = intent.getAction();
			// Every broadcast is dropped unless the service's playlist is this activity's, so
			// another screen's playback never moves these controls.
			if (!isPlayingThisPlaylist()) {
				// Ignore events that concern the state of a different playlist
				return;
			}
			if ("com.velrovan.nikitalagurohani.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.velrovan.nikitalagurohani.extra.STATE");
				intent.getIntExtra("com.velrovan.nikitalagurohani.extra.PLAYER_TYPE", 0);
				// The extra must hold the exact name of a PlaybackState constant; valueOf throws
				// for an unknown name and for a null one.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						// Update song title
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						// Passing true shows the pause button and hides play, and
						// updatePlayPauseButtons forces it back to false unless this playlist is
						// playing.
						updatePlayPauseButtons(true);
						blinker.stop();
						if (currentTimeView != null) {
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again before being reset to the
						// start.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						blinker.stop();
						if (currentTimeView != null) {
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Clears the title on stop unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						blinker.stop();
						if (currentTimeView != null) {
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused keeps the current position showing but starts blinking the time as a
					// paused cue.
					case Paused:
						updatePlayPauseButtons(false);
						blinker.start();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so the list can mark the playing item.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.velrovan.nikitalagurohani.broadcast.POSITION_CHANGED".equals(action)) {

				// Update how much of the track has been played
				if (seekBar != null) {
					// The position is in the same units as getDuration, which updateSeekBar uses
					// as the seek bar maximum, so it can go straight into setProgress.
					int position = intent.getIntExtra(
						"com.velrovan.nikitalagurohani.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else if ("com.velrovan.nikitalagurohani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				// Update song title
				String nowPlayingText =
					intent.getStringExtra("com.velrovan.nikitalagurohani.extra.NOW_PLAYING_TEXT");
				// An empty text is replaced by the no-track string; otherwise a stopped service
				// blanks the title unless it already reads as no track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track))) {

					// Leave blank if audio is stopped
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.velrovan.nikitalagurohani.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.velrovan.nikitalagurohani.broadcast.ERROR".equals(action)) {

				// Update song title if we know what the error is
				String errorMessage =
					intent.getStringExtra("com.velrovan.nikitalagurohani.extra.ERROR_MESSAGE");
				// A null message leaves the current title untouched.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/*
	 * Receiver for set ringtone service broadcasts
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.velrovan.nikitalagurohani.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.velrovan.nikitalagurohani.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/*
	 * Receiver for the playlist manager service
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handle whatever actions have been passed to us
			String action = intent.getAction();

			// Handle playlist loaded event
			if ("com.velrovan.nikitalagurohani.Audio333706.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True when the service has no playlist or the same one as ours, meaning the
				// service may be switched to the new object below.
				boolean syncWithService = false;

				// If service has a playlist, check if it is the same as our
				// playlist
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						syncWithService = true;
					}
				}

				// Save current repeat mode and shuffle mode temporarily so we don't lose it
				Playlist.RepeatMode curRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode curShuffleMode = getSavedShuffleMode();

				// Get the playlist we just loaded
				Playlist newPlaylist = Audio333706_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					// Restore repeat mode and shuffle mode
					playlist.repeatMode = curRepeatMode;
					playlist.shuffleMode = curShuffleMode;

					// Sync current service playlist with our new playlist
					syncServicePlaylist(playlist);
					setupAdapter();

					// Update controls
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					// Save newly loaded playlist
					savePlaylist();

					// If service was using a different playlist, sync service to
					// our new playlist
					if (syncWithService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					// Start seekbar ticker
					updateSeekBar();
					// The blinker can only start once the new playlist is in place, because
					// isPlayingThisPlaylist compares against it.
					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

						// Now "loading" can start blinking
						blinker.start();
					}
				}
			}

			// Handle playlist not loaded event
			else if ("com.velrovan.nikitalagurohani.Audio333706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist to load, the playlist is rebuilt from resources by the
				// manager, which broadcasts PLAYLIST_EXPANDED when done.
				expandPlaylist();
			}

			// Handle playlist expanded event
			else if ("com.velrovan.nikitalagurohani.Audio333706.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as the loaded case except that no save is requested, because
				// expandPlaylist asks the manager to save after expanding, and the seek bar is not
				// refreshed.
				boolean syncWithService = false;

				// If service has a playlist, check if it is the same as our
				// playlist
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						syncWithService = true;
					}
				}

				// Save current repeat mode and shuffle mode temporarily so we don't lose it
				Playlist.RepeatMode curRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode curShuffleMode = getSavedShuffleMode();

				// Get the playlist we just expanded
				Playlist newPlaylist = Audio333706_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					// Restore repeat mode and shuffle mode
					playlist.repeatMode = curRepeatMode;
					playlist.shuffleMode = curShuffleMode;

					// Sync current service playlist with our new playlist
					syncServicePlaylist(playlist);
					setupAdapter();

					// Update controls
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					// If service was using a different playlist, sync service to
					// our new playlist
					if (syncWithService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				// Refresh action bar
				stopRefreshAnimation();
			}

			else if ("com.velrovan.nikitalagurohani.Audio333706.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}

			// Handle errors
			else if ("com.velrovan.nikitalagurohani.Audio333706.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant; only an expand error stops
				// the refresh animation here.
				String status = intent.getStringExtra(
					"com.velrovan.nikitalagurohani.PlaylistManager.extra.STATUS");
				if (status != null) {

					// If there is an expand error, ensure the refresh animation
					// is not running
					if (PlaylistStatus.ERROR_EXPANDING.equals(PlaylistStatus.valueOf(status))) {
						stopRefreshAnimation();
					}
				}
			}
		}
	}

	// Receiver for audio service broadcasts
	private AudioServiceReceiver audioReceiver;

	// Receiver for set ringtone service broadcasts
	private SetRingtoneReceiver ringtoneReceiver;

	// Receiver for playlist manager service broadcasts
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * One helper shared by all instances; isParentReachable uses it to check the current theme.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	// Audio metadata
	private TextView trackTitleView;
	/**
	 * Mirrors the title text shown; it is saved across rotation and compared with the no-track
	 * string to decide whether to blank the title.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Interaction states
	private Playlist playlist;
	/**
	 * Replaced in onStart with the player type stored in preferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * -1 means the app title resource has not been resolved yet; onCreate fills it and share falls
	 * back to it.
	 */
	int defaultAppTitle = -1;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;	// make "LOADING..." blink
	/**
	 * Filled in onCreate from the default display; -1 means no display was available.
	 */
	private int rotation = -1;	// current screen rotation
	/**
	 * Set from the toolbar swatch and applied to the music controls background.
	 */
	private int toolbarColor;	// color of toolbar

	// Create an handler for use in run()
	private final Handler handler = new Handler();

	// Handle updates to "time" field in UI efficiently by queueing the update
	// and looping every second only while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {

				// Exit if seek bar is not showing
				if (seekBar == null) {
					return;
				}

				// Get latest track position and update seek bar
				int position = audioService.getCurrentPosition();
				// A position of -1 means the service has none to report, so the time text falls
				// back to 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				// Keep updating while playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Private constants
	private final static String CACHE_FILENAME = "Audio333706_cache.dat";
	private final static String ANALYTICS_EVENT_PREFIX = "Audio";

	// Permission request codes
	private final static int RINGTONE_TYPE_PERMISSION_REQ = 1;
	private final static int NOTIFICATION_SOUND_TYPE_PERMISSION_REQ = 2;
	private final static int ALARM_SOUND_TYPE_PERMISSION_REQ = 3;
	/**
	 * Request code for the system write-settings screen, returned through onActivityResult rather
	 * than onRequestPermissionsResult.
	 */
	private final static int WRITE_SETTINGS_PERMISSION_REQ = 50;

	// Permission context
	private int pendingRequestCode = -1;	// 1, 2, 3, or 50
	private int pendingTrackIndex = -1;

	/**
	 * One toast object is reused, so quick taps on shuffle or repeat replace its text instead of
	 * stacking toasts.
	 */
	private Toast toast = null;
	/**
	 * Placeholder tint until applyThemeColors reads the toolbar theme in onCreate.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		configRetained = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
			// the service if it is not already running.
			Intent intent = new Intent("com.velrovan.nikitalagurohani.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra(
				"com.velrovan.nikitalagurohani.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velrovan.nikitalagurohani.broadcast.STATE_CHANGED");
			filter.addAction("com.velrovan.nikitalagurohani.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.velrovan.nikitalagurohani.broadcast.POSITION_CHANGED");
			filter.addAction("com.velrovan.nikitalagurohani.broadcast.TRACK_CHANGED");
			filter.addAction("com.velrovan.nikitalagurohani.broadcast.ERROR");
			// The default category is added to each filter.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.velrovan.nikitalagurohani.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.velrovan.nikitalagurohani.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.velrovan.nikitalagurohani.Audio333706.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.velrovan.nikitalagurohani.Audio333706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.velrovan.nikitalagurohani.Audio333706.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.velrovan.nikitalagurohani.Audio333706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.velrovan.nikitalagurohani.Audio333706.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Start seekbar ticker
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio333706_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Nulling the view references makes them be looked up again later; a null seekBar also
		// stops progressUpdater at its next tick, and a null title view makes updateSeekBar
		// refresh the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		// On return to the screen, an expanded playlist is expanded again and a saved one is
		// reloaded if its file is more than a day old.
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			// Reload playlist if it has been expanded since we were last active
			PlaylistStatus playlistStatus =
				Audio333706_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				final long maxAge = DateUtils.DAY_IN_MILLIS;
				loadPlaylistIfStale(maxAge);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * True when a TelephonyManager reports any phone type; a missing TelephonyManager also counts
	 * as having a radio.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager tm =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the menu has not been created yet, progressPending stays true and onCreateOptionsMenu
	 * starts the animation later; with the item present the flag is cleared.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.b(refreshMenuItem);
		}
		progressPending = refreshMenuItem == null;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.a(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Builds share text from item metadata. Example: title "Song", album "Live", artist "Band", no
	 * year gives "Song (Live, Band)"; a remote item with URI "u" gives "Song (Live, Band) u".
	 * Without a title the URI alone is used, and a null item gives empty text. The result is
	 * always wrapped in the listening_to string.
	 */
	private String buildListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasArtist) {
						details += artist;
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				if (item.isRemote()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else {
					text = title;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The track-info dialog keeps its inflated view in trackInfoView so onPrepareDialog can
		// fill it; dismissing or cancelling it clears showingTrackInfo so it is not restored after
		// rotation.
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.a()
					.a(trackInfoView)
					.a(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.a(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.b();
			case GET_TRACK_INFO_DIALOG_ID:
				{
					// Cancelling the progress dialog cancels the fetch task and clears the pending
					// item, so a late result cannot open the info dialog.
					ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(GET_TRACK_INFO_DIALOG_ID);
							}
						}
					});
					return progressDialog;
				}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs every time one of these dialogs is shown: for track info it fills the fields, and
		// for the progress dialog it starts the matching background fetch.
		super.onPrepareDialog(id, dialog);

		// Update track info if it's showing
		if (id == TRACK_INFO_DIALOG_ID) {
			// Skips filling when the dialog is closing or its view was never inflated.
			if (!showingTrackInfo || trackInfoView == null) return;
			TextView titleText = (TextView)
				trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				// Each section below shows its heading, divider and text only when the cached
				// value is non-empty, and hides all three otherwise.
				titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
					trackInfoTitle : getString(R.string.track_has_no_title));
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)
				trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)
				trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)
				trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)
				trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)
				trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// Scroll to last scroll Y
					final ScrollView scrollView = (ScrollView)
						trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the newly shown text has been laid
						// out; scrolling right away would use the old height.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == GET_TRACK_INFO_DIALOG_ID) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams get their info from the stream server; other items are read from
				// the asset or file itself.
				if (item.type.isLiveStream()) {

					// This is a stream, which must be from Shoutcast or
					// other streaming server
					if (!differsFromLastBad(item.uri)) {

						// Same request failed last time; go straight to showing
						// nonexistent status
						handler.post(new Audio333706_ShowItemInfo(this, item));
					}
					else {

						// Async get info from radio stream
						pendingItem = item;
						// The callback reports back to this activity through showTrackInfo.
						InfoLoader task = new StreamInfoTask(new Audio333706_StreamInfoCallback(this, item));
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
				}
				else {

					// This is a regular track

					// Async get info from file
					pendingItem = item;
					TrackInfoCallback callback = new Audio333706_TrackInfoCallback(this, item);
					// Assets are opened by path under the playlist folder; for example, folder
					// "music" and URI "a.mp3" open "music/a.mp3", while an empty folder uses the
					// URI alone.
					if (item.isAsset()) {

						// Get the track info from an assets file
						final AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;
						try {
							String fileName = item.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor assetFd = getAssets().openFd(fileName);
							task.execute(new AssetFileDescriptor[]{assetFd});
						}
						catch (IOException e) {
							// An unreadable asset drops the pending state and closes the progress
							// dialog with a toast on the main thread.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio333706_ReportInfoFailure(this));
							}
						}
					}
					else {

						// Get the track info from a file
						FileInfoTask task = new FileInfoTask(callback);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else {
				// With no pending item, for example when the dialog is rebuilt after its fetch
				// finished, the progress dialog is dismissed on the next loop pass.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(GET_TRACK_INFO_DIALOG_ID);
						}
					});
				}
			}
		}
	}

	/**
	 * Returns true only for a non-null request that differs from lastBadHtml; a null request
	 * counts as matching.
	 */
	private boolean differsFromLastBad(String request) {

		// Return false if request matches last bad
		return (request != null && !request.equals(lastBadHtml));
	}

	/**
	 * May be called from a fetch callback, so only the pending fields are cleared here and all
	 * dialog work is posted to the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {

		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GET_TRACK_INFO_DIALOG_ID);

					// Show track info in a dialog box
					if (metadata == null || metadata == ShoutcastMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String newLine = System.getProperty("line.separator");
						// A song title from the stream is appended after a blank line; for
						// example, item "Radio" and song "Tune" give "Radio", a blank line, then
						// "Tune".
						trackInfoTitle = metadata.getSongTitle().length() > 0 ?
							item.title + newLine + newLine + metadata.getSongTitle() :
							item.title;
						// A non-zero serverStatus counts as online; the listener and bitrate lines
						// follow, one per line.
						trackInfoShoutcast =
							getString(
								metadata.serverStatus != 0 ?
									R.string.metadata_status_online :
									R.string.metadata_status_offline) + newLine +
							getString(
								R.string.metadata_current_listeners,
								metadata.currentListeners,
								metadata.uniqueListeners) + newLine +
							getString(
								R.string.metadata_peak_listeners,
								metadata.peakListeners) + newLine +
							getString(
								R.string.metadata_max_listeners,
								metadata.maxListeners) + newLine +
							getString(
								R.string.metadata_bitrate,
								metadata.bitrate);
					}
					// Artist, album and year are blanked so onPrepareDialog hides those sections
					// for this kind of info.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);

					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/*
	 * Save playlist mode so we can retain it even if song has switched to
	 * another playlist
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {

		// Set the desired mode on the current playlist
		if (playlist != null) {
			playlist.shuffleMode = mode;

			// Shuffle the list if now in SHUFFLE mode
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Set the new mode on the service playlist
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			// Shuffle the service list if now in SHUFFLE mode and if it
			// does not match the current playlist
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is reshuffled only when there is no local playlist or when
				// sharesOrderWith reports that it does not share our order.
				if (playlist == null || !servicePlaylist.sharesOrderWith(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Now update the mode UI indicator
		updateShuffleIndicator(mode);

		// Save mode to preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name under the key getSavedShuffleMode reads; commit writes
				// synchronously.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/*
	 * Save repeat mode so we can retain it even if song has switched to
	 * another playlist
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		// Set the new mode on the service
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		// Set the new mode on our playlist
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Now update the mode UI indicator
		updateRepeatIndicator(mode);

		// Save mode to preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not consulted; the grant is checked again with canWriteSettings, and
		// on success the flow goes on to the storage permission step.
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQ) {
			if (canWriteSettings()) {

				// Try again the pending ringtone set now that the settings permission
				// has been granted
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {

				// Permission was denied; clear the pending request
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio333706_activity_title);
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		// The parent is reachable only under the material theme.
		return themeHelper.isTheme(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the text is still saved
	 * and restored.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * True means playback is running, which shows pause and hides play; it is forced to false
	 * unless the service plays this playlist, so another playlist's playback always shows play
	 * here.
	 */
	private void updatePlayPauseButtons(boolean playVisible) {
		playVisible = playVisible && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playVisible ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playVisible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheUpdateTask cacheTask;

	/**
	 * Runs on a background thread to reconcile the cache service's per-file records with this
	 * playlist and returns a Boolean that tells onPostExecute whether the list needs redrawing.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio333706 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean adapterDataChanged = false;
			if (activity.playlist != null && activity.cacheService != null) {

				// Get cache preferences
				boolean keepCached = CachePrefs.isCacheEnabled();
				boolean autoCache = CachePrefs.isAutoCacheEnabled();

				// Check each path in the playlist and reset those files that have fallen out
				// of the cache
				if (activity.audioService != null) {
					// When the service plays another playlist, an empty placeholder item stands in
					// for the playing item so no row matches it.
					boolean isPlayingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playingItem =
						isPlayingThis ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						// Checked on every item, so cancel(true) from onStop ends the loop early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String path = item.uri;
						boolean isPlayingItem =
							item.isSameAs(playingItem);
						boolean isInCache = activity.cacheService.hasItem(path);
						if (isInCache) {
							CacheItem cacheItem = activity.cacheService.getItem(path);
							// The downloaded flag survives only when keepCached is on and the
							// cached file still exists on disk; in every other case it is reset.
							if (cacheItem.downloaded && !(
								keepCached &&
								activity.cacheService != null &&
								path != null && path.length() > 0 &&
								new File(activity.cacheService.getFilePath(path)).exists())) {
								activity.cacheService.setDownloaded(path, false);
								adapterDataChanged = true;
							}
							// With auto-cache on, queued entries start downloading unless the item
							// is a live stream or not cacheable.
							if (autoCache && cacheItem.state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {

									// This file is not a shoutcast stream
									// and is marked for cache, so cache it
									activity.cacheService.download(item.uri, false, false);
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.PLAYING ||
								cacheItem.state == CacheItem.CacheState.STREAMING) {
								if (!isPlayingThis || !isPlayingItem) {
									activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
									adapterDataChanged = true;
								}
							}
						}
						// The service's current item gets its live state: streaming or playing
						// while playing, or paused.
						if (isPlayingThis && isPlayingItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
									adapterDataChanged = true;
								}
								else {
									activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
									adapterDataChanged = true;
								}
							}
							else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
								adapterDataChanged = true;
							}
						}
					}
				}
				else {
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String path = item.uri;
						boolean isInCache = activity.cacheService.hasItem(path);
						if (isInCache) {
							CacheItem cacheItem = activity.cacheService.getItem(path);
							if (cacheItem.downloaded && !(
								keepCached &&
								activity.cacheService != null &&
								path != null && path.length() > 0 &&
								new File(activity.cacheService.getFilePath(path)).exists())) {
								activity.cacheService.setDownloaded(path, false);
								adapterDataChanged = true;
							}
						}
					}
				}
			}
			return new Boolean(adapterDataChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean adapterDataChanged = (Boolean) result;
			// onPostExecute runs on the UI thread; the adapter is refreshed only when the task was
			// not cancelled and something changed.
			if (!this.isCancelled() && adapterDataChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/*
	 * Save current playback state when we are close to changing away from this
	 * activity
	 */
	private void savePlaybackState() {

		// Saves the first fully visible row, or 0 when none is, into this activity's own
		// preferences file, separate from the getPrefs file that holds the modes; setupAdapter
		// scrolls back to it.
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) firstVisible = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/*
	 * Check whether the service is playing this activity's playlist
	 */
	private boolean isPlayingThisPlaylist() {
		// Both objects must exist and isSameAs must match; every broadcast handler and most
		// controls consult this before acting.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.velrovan.nikitalagurohani.AudioActivity", MODE_PRIVATE);
	}

	/*
	 * Update a seekbar's thumb location and its progress level.
	 */
	private void updateSeekBar() {
		// Looks the seek bar up again on each call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {

			// Disable SeekBar if not playing
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				return;
			}
			seekBar.setEnabled(true);

			// Init SeekBar only when playing
			if (!audioService.isReady()) {
				seekBar.setProgress(0);
			}
			else {

				// Set max to total duration (in case its value changed)
				seekBar.setMax(audioService.getDuration());

				// Make sure title bar is always up to date
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Initialize current and total times
				int position = audioService.getCurrentPosition();
				// The position and duration each fall back to 0:00 when the service reports -1.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTime(TimeFormat.format(duration));
				}
				else {
					setTotalTime("0:00");
				}

				// Keep updating while playing
				if (audioService.isPlaying()) {

					// Wait one second, then re-run progressUpdater
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}

			// Add seek listener to SeekBar
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(
					SeekBar seekBar, int progress, final boolean fromUser) {
					// If user has seeked to a new track position, tell service
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							// Update current time bar
							setCurrentTime(TimeFormat.format(progress));
						}
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Brings the buttons in line with the actual playback state each time the bar is
			// refreshed.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/*
	 * Sync the service's playlist with the given new playlist
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service already has a playlist, the current track and playback state move onto
		// newPlaylist before the service switches to it. The callers have already assigned the
		// playlist field to newPlaylist, so both checks below concern the new list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareSync();
				// A non-identical service list that is not the same playlist either is left alone,
				// and the method returns without touching the service.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Get current item in the service playlist, if any
					int curItemId = servicePlaylist.getCurrentIndex();
					// The service's index is kept when its item still matches the service's
					// current item; otherwise the current item is searched in the new list by
					// item, then by URI. Example: index -1 and the item found at 5 gives 5.
					if (curItemId == -1 ||
						!AudioItem.areSame(
							servicePlaylist.getItem(curItemId),
							audioService.getCurrentItem())) {

						// Find current item in our new playlist
						AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null) {
							curItemId = newPlaylist.indexOf(curItem);
							if (curItemId == -1)
								curItemId = newPlaylist.indexOf(curItem.uri);
						}
						else {
							curItemId = -1;
						}
					}

					// Mark current item, if there is one
					if (newPlaylist.isValidIndex(curItemId))
						newPlaylist.setCurrentIndex(curItemId);
				}
				// The service's state is copied even when the lists are identical, so the adapter
				// shows the right play state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached also when the service had no playlist at all; the new list is simply handed
			// over.
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/*
	 * Expand playlist asynchronously
	 */
	private void expandPlaylist() {
		// Puts an empty playlist with the saved modes into the manager's static holder, then
		// starts the manager with the resource array ids to fill it; the manager saves the result
		// and broadcasts PLAYLIST_EXPANDED.
		Intent intent = new Intent(
			"com.velrovan.nikitalagurohani.Audio333706.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Audio333706_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio333706/playlist_812124_495624_333706";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio333706_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(
			"com.velrovan.nikitalagurohani.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio333706_track_files);
		intent.putExtra(
			"com.velrovan.nikitalagurohani.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio333706_track_titles);
		intent.putExtra(
			"com.velrovan.nikitalagurohani.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio333706_track_descriptions);
		intent.putExtra(
			"com.velrovan.nikitalagurohani.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio333706_track_types);
		intent.putExtra(
			"com.velrovan.nikitalagurohani.PlaylistManager.extra.FILENAME", "Audio333706_playlist.json");
		intent.putExtra(
			"com.velrovan.nikitalagurohani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Start the refresh animation
		startRefreshAnimation();
	}

	/*
	 * Load playlist asynchronously
	 */
	private void loadPlaylistIfStale(long milliSecs) {
		// Asks the manager to load the saved playlist file with an age limit; the reply comes as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
		Intent intent = new Intent(
			"com.velrovan.nikitalagurohani.Audio333706.PlaylistManager.action.LOAD", null, this,
			Audio333706_PlaylistManager.class);
		intent.putExtra(
			"com.velrovan.nikitalagurohani.PlaylistManager.extra.FILENAME", "Audio333706_playlist.json");
		intent.putExtra(
			"com.velrovan.nikitalagurohani.PlaylistManager.extra.MAX_AGE_MILLISECS", milliSecs);
		startService(intent);
	}

	/*
	 * Ask the user to confirm a permission request
	 */
	private void showConfirmDialog(
		String message, DialogInterface.OnClickListener okAction, DialogInterface.OnCancelListener cancelAction) {
		new AlertDialog.Builder(this)
			.b(message)
			.a(okAction)
			.b(okAction)
			.a(cancelAction)
			.b()
			.show();
	}

	/**
	 * The view is looked up lazily and the text is ignored if the layout lacks it.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Set up adapter for RecyclerView
	 */
	private void setupAdapter() {
		// Needs the RecyclerView from onCreate. The first call creates the adapter; later calls
		// only swap in the current playlist so the scroll state is kept.
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio333706));
		}
		else {

			// Update adapter
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Restores the row saved by savePlaybackState, defaulting to the top.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// If autoplay is enabled, play the first track
		if (autoPlayPending && playlist != null && audioService != null) {

			boolean playlistsAreEqual =
				playlist.isSameAs(audioService.getPlaylist());
			// Track 0 plays when the service is stopped, or paused on another playlist. If the
			// service is not connected yet, autoPlayPending stays set for onServiceConnected.
			if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreEqual)) {
				playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Return shuffle mode based on the preferences, or SEQUENTIAL
	 * if no preference was set.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		// The stored name defaults to SEQUENTIAL; valueOf throws if the stored text is not a
		// constant name. The fallback to the playlist or the service applies only when no
		// preferences object is returned.
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (result == null) {
			result =
				playlist != null ?
				playlist.shuffleMode :
				audioService != null ?
					audioService.getShuffleMode() :
					Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	/**
	 * Return repeat mode based on the preferences, or OFF
	 * if no preference was set.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		// Same scheme as getSavedShuffleMode, defaulting to OFF.
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (result == null) {
			result =
				playlist != null ?
				playlist.repeatMode :
				audioService != null ?
				audioService.getRepeatMode() :
				Playlist.RepeatMode.OFF;
		}
		return result;
	}

	/*
	 * Check for WRITE_EXTERNAL_STORAGE permission and set the ringtone
	 */
	private void setRingtoneWithPermission(int ringtoneTypeRequest, int trackItemIndex) {
		// Records what to do so the asynchronous prompts can resume it. Without storage permission
		// it either explains first or asks directly, and the answer arrives in
		// onRequestPermissionsResult under the same request code.
		pendingRequestCode = ringtoneTypeRequest;
		pendingTrackIndex = trackItemIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {

			// Determine if we need to explain to the user the need for this
			// permission before proceeding
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation asynchronously
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
							DialogInterface dialog, int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Audio333706.this,
										new String[]{
											Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else {

				// No explanation needed, request the permission
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneTypeRequest);
			}
		}
		else {

			// With permission already held, the request code picks the ringtone type; for example,
			// code 2 sets a notification sound. The pending values are cleared after the attempt.
			switch (ringtoneTypeRequest) {
				case RINGTONE_TYPE_PERMISSION_REQ:
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SOUND_TYPE_PERMISSION_REQ:
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SOUND_TYPE_PERMISSION_REQ:
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults) {
		// An empty grantResults means the prompt was dismissed; the pending values are cleared on
		// every path, including codes passed to super.
		switch (requestCode) {
			case RINGTONE_TYPE_PERMISSION_REQ:
				{
					// If request is cancelled, the result arrays are empty
					if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {

						// Permission was granted
						setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			case NOTIFICATION_SOUND_TYPE_PERMISSION_REQ:
				{
					// If request is cancelled, the result arrays are empty
					if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {

						// Permission was granted
						setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case ALARM_SOUND_TYPE_PERMISSION_REQ:
				{
					// If request is cancelled, the result arrays are empty
					if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {

						// Permission was granted
						setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/*
	 * Set ringtone, notification or alarm sound from a playlist item
	 */
	private void setRingtoneFromItem(int trackIndex, int type) {

		// Check for external storage
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
				Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// Can't set ringtone for a live stream
		if (item.type.isLiveStream()) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
				Toast.LENGTH_LONG).show();
			return;
		}

		// Can't set ringtone on wifi-only devices
		if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// Pass ringtone info to a background service for asynchronous processing
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.velrovan.nikitalagurohani.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.velrovan.nikitalagurohani.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.velrovan.nikitalagurohani.SetRingtoneService.RINGTONE_TYPE", type);
		this.startService(intent);
	}

	/*
	 * Return a string description of ringtone types.
	 */
	private String getRingtoneTypeLabel(int type) {
		// Only the three ringtone types map to labels; any other type throws.
		String label = "";
		switch(type) {
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	private static String getAnalyticsEvent() {
		// Lower-cases the prefix and appends "_event", giving "audio_event".
		return ANALYTICS_EVENT_PREFIX.toLowerCase() + "_event";
	}

	/*
	 * Play the given track within the queue
	 */
	private void playTrack(int itemIndex) {
		// The index is set on the playlist first so the service starts from it. The item comes
		// from the adapter, so nothing plays if the adapter is missing or the service is not yet
		// connected.
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;
		if (item != null && audioService != null) {

			// Assign playlist to audio service
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setStartPaused(false);

			// The play intent carries the chosen index as TRACK_INDEX.
			Intent intent = new Intent(
				audioService.getPlayAction(), null,
				this, audioService.getClass());
			intent.putExtra("com.velrovan.nikitalagurohani.extra.TRACK_INDEX", itemIndex);
			startService(intent);

			// If not bound yet, bind to the audio service
			trackTitleView = null;
			// If not bound yet, the same intent is used to bind; otherwise the seek bar is
			// refreshed right away.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/**
	 * The static holder must hold this playlist before the service starts, because the manager
	 * reads the holder rather than the intent.
	 */
	private void savePlaylist() {

		// Save playlist using a service
		Intent intent = new Intent(
			"com.velrovan.nikitalagurohani.Audio333706.PlaylistManager.action.SAVE", null,
			this, Audio333706_PlaylistManager.class);
		intent.putExtra("com.velrovan.nikitalagurohani.PlaylistManager.extra.FILENAME", "Audio333706_playlist.json");
		Audio333706_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reuses the content ad container from the layout.
		AdHelper.showAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the right toolbar title
		setToolbarTitle(R.string.Audio333706_activity_title);

		// Set up the music controls view stub, if present
		ViewStub musicControlsContainer = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsContainer != null) {
			musicControlsContainer.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			musicControlsContainer.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsContainer.inflate();
			if (musicControlsView == null) {

				// No controls layout; hide the element
				musicControlsContainer.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Get RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// The size of this RecyclerView will not change based on adapter content
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the default application title
		if (defaultAppTitle == -1) {
			defaultAppTitle = AppUtils.getAppTitleId(this);
		}

		// Restore state
		boolean hadTrackInfo = false;
		if (savedInstanceState != null) {

			// The keys match those written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// hadTrackInfo is true when track info was shown or being fetched, and it forces
			// maxAge to 0 below.
			hadTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) hadTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Autoplay only on first creation
		autoPlayPending = savedInstanceState == null;

		if (Audio333706_PlaylistManager.isLoadingOrExpanding(this)) {
			// Restore last known playlist state
			if (savedInstanceState == null) {
				// needRefreshAction is recomputed only on a fresh start; after rotation the saved
				// values stand.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio333706_track_types,
					R.array.Audio333706_track_files);
			}
			if (Audio333706_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		else {

			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio333706_track_types,
				R.array.Audio333706_track_files);

			// If the playlist is expandable, see if we have one saved
			// If so, load it, otherwise refresh asynchronously
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: when the info dialog was open, or its fetch was pending, before
				// rotation, maxAge is 0; otherwise a saved playlist up to one day old is accepted.
				final long maxAge =
					showingTrackInfo || hadTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylistIfStale(maxAge);
			}
			else {

				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Audio333706/playlist_812124_495624_333706";
				builder = builder.fromResources(
					this,
					R.array.Audio333706_track_files,
					R.array.Audio333706_track_titles,
					R.array.Audio333706_track_descriptions,
					R.array.Audio333706_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				setupAdapter();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Launch the ad service
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.showAds(this, contentAdLayout);

		// Remember the current screen rotation
		Display display = ((WindowManager)
			getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 makes the colors come from the toolbar theme until a swatch arrives.
		applyThemeColors(-1);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Menu ids carry the track index, and groups select the action; id -1 goes to super.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		AudioItem selectedTrack;
		Intent intent;

		// Show track info
		if (group == TRACK_INFO_MENU_GROUP) {
			if (playlist != null) {
				selectedTrack = playlist.getItem(index);
				if (selectedTrack != null) {
					selectedTrack.type.isLiveStream();
					pendingItem = selectedTrack;
					// Showing the progress dialog makes onPrepareDialog start the fetch for
					// pendingItem.
					showDialog(GET_TRACK_INFO_DIALOG_ID);
				}
			}
			return true;
		}

		boolean sendAnalytics = false;
		switch (group) {
			case RINGTONE_MENU_GROUP:
				if (ringtoneEnabled) {
					// Setting a sound needs the system write-settings grant first, then storage
					// permission; without the grant, the settings screen is requested and the flow
					// resumes in onActivityResult.
					if (canWriteSettings()) {
						// WRITE_SETTINGS already granted - go
						setRingtoneWithPermission(RINGTONE_TYPE_PERMISSION_REQ, index);
					}
					else {
						// Need WRITE_SETTINGS
						requestWriteSettingsPermission(RINGTONE_TYPE_PERMISSION_REQ, index);
					}
				}
				return true;
			case NOTIFICATION_MENU_GROUP:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(NOTIFICATION_SOUND_TYPE_PERMISSION_REQ, index);
					}
					else {
						requestWriteSettingsPermission(NOTIFICATION_SOUND_TYPE_PERMISSION_REQ, index);
					}
				}
				return true;
			case ALARM_MENU_GROUP:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(ALARM_SOUND_TYPE_PERMISSION_REQ, index);
					}
					else {
						requestWriteSettingsPermission(ALARM_SOUND_TYPE_PERMISSION_REQ, index);
					}
				}
				return true;
			case SHARE_MENU_GROUP:
				intent = null;
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(index);
						if (shareItem != null) {

							// Create text
							String text = buildListeningText(shareItem);
							// Falls back to a listening_to text built from the app title.
							if (text.length() == 0) text = getString(R.string.listening_to, AppUtils.getAppTitle(this, defaultAppTitle));

							// Send intent
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			case 11:	// tracklist - download and play
				if (playlist == null) {
					return true;
				}
				selectedTrack = playlist.getItem(index);
				if (selectedTrack != null && selectedTrack.isCacheable() && !selectedTrack.type.isLiveStream()) {
					if (cacheService != null) {
						// The third argument is true here and false in group 12, matching the
						// AUTOPLAY extra sent on the intent path when the cache service is not
						// bound.
						cacheService.download(selectedTrack.uri, false, true);
					}
					else {
						intent = new Intent("com.velrovan.nikitalagurohani.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra(
							"com.velrovan.nikitalagurohani.extra.FROM_URI", selectedTrack.uri);
						intent.putExtra("com.velrovan.nikitalagurohani.extra.AUTOPLAY", true);
						startService(intent);
					}
					sendAnalytics = true;
				}
				break;
			case 12:	// tracklist - download
				if (playlist == null) {
					return true;
				}
				selectedTrack = playlist.getItem(index);
				if (selectedTrack != null && selectedTrack.isCacheable() && !selectedTrack.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(selectedTrack.uri, false, false);
					}
					else {
						intent = new Intent("com.velrovan.nikitalagurohani.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra(
							"com.velrovan.nikitalagurohani.extra.FROM_URI", selectedTrack.uri);
						intent.putExtra("com.velrovan.nikitalagurohani.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				return true;
			case 13:	// tracklist - cancel download
				if (playlist != null && cacheService != null) {
					selectedTrack = playlist.getItem(index);
					if (selectedTrack != null) {
						cacheService.cancelDownload(selectedTrack.uri);
					}
				}
				return true;
			case 14:	// tracklist - play
			case 15:	// tracklist - play
				playTrack(index);
				sendAnalytics = true;
				break;
			case 16:	// tracklist - audio pause
				// Pause and stop act only when the row is the service's current track in this
				// playlist.
				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.errorCount = 0;
					audioService.setStartPaused(false);

					// Pause playing, tell service
					intent = new Intent(
						audioService.getPauseAction(), null,
						Audio333706.this, audioService.getClass());
					startService(intent);
				}
				return true;
			case 17:	// tracklist - audio stop
				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.errorCount = 0;
					audioService.setStartPaused(false);

					// Stop playing, tell service
					intent = new Intent(
						audioService.getStopAction(), null,
						Audio333706.this, audioService.getClass());
					startService(intent);
				}
				return true;
			case 18:	// tracklist - reset progress position
				if (audioService != null && playlist != null) {
					boolean needRecyclerViewUpdate = false;
					// For the current track the service seeks to 0 and the cache progress is
					// reset; for any other row only the cached progress is reset, which needs the
					// cache service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.errorCount = 0;
						audioService.setStartPaused(false);

						// Reset play position
						audioService.seekTo(0);

						// Update cache service
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						needRecyclerViewUpdate = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
						needRecyclerViewUpdate = true;
					}
					if (needRecyclerViewUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;
			case 19:	// tracklist - delete from cache
				if (playlist != null) {
					selectedTrack = playlist.getItem(index);
					if (selectedTrack != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(selectedTrack.uri);
						}
						else {
							intent = new Intent(
								"com.velrovan.nikitalagurohani.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
								"com.velrovan.nikitalagurohani.extra.FROM_URI", selectedTrack.uri);
							startService(intent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}

		if (sendAnalytics) {
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem subItem = subMenu.findItem(
					getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				switch(getSavedRepeatMode()) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * Called for audio track items
	 */
	@Override
	public final void onPlaylistItemSelected(int itemIndex) {
		// Negative indices from the adapter are ignored.
		if (itemIndex < 0) {
			return;
		}

		playTrack(itemIndex);

		// Send analytics event
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the context menu for a playlist item
	 */
	@Override
	public final void onCreateItemContextMenu(
		ContextMenu menu, int itemIndex) {

		// An invalid index adds no entries; the track-info entry needs a real item, and the
		// ringtone entry also needs a cellular radio.
		if ((playlist == null) || !playlist.isValidIndex(itemIndex)) {
			return;
		}

		AudioItem item = playlist.getItem(itemIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(
				TRACK_INFO_MENU_GROUP, itemIndex, 0,
				R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasCellularRadio())
			menu.add(RINGTONE_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(NOTIFICATION_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(ALARM_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(SHARE_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Do we need Share action bar item?
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Do we need refresh action item?
		if (needRefreshAction) {

			// Keep reference to refresh menu item
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Start animation if we are loading or expanding the playlist
			if (progressPending) {
				startRefreshAnimation();
			}
		}
		else {

			// Set to null and make sure to hide menu item
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A false result lets super handle the item too; the shuffle cases always pass it on, and
		// the repeat cases do so only when there is no playlist.
		boolean result = true;
		switch(item.getItemId()) {
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					result = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					result = false;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(
					this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService != null) {
					// Stop playing, tell service
					Intent stopIntent =
						new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				// Send analytics event
				getAnalyticsEvent();
				getActivityTitleForAnalytics();

				break;
			case R.id.share:
				{
					// Builds the text from the service's now-playing text plus the URI for a
					// remote item; otherwise from the playlist's current item. Example: now
					// playing "Tune" from remote "u" gives the listening_to text for "Tune", then
					// " u".
					String text = "";
					if (audioService != null &&
						audioService.isReady()) {
						String nowPlaying = audioService.getNowPlayingText();
						if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, nowPlaying);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.isRemote()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += currentItem.uri;
						}
					}
					else {
						if (playlist != null && playlist.getCurrentIndex() != -1) {
							AudioItem currentItem = playlist.getCurrentItem();
							text = buildListeningText(currentItem);
						}
					}
					if (text.length() == 0) text = getString(R.string.listening_to, AppUtils.getAppTitle(this, defaultAppTitle));
					// Send intent
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(intent);
				}
				break;
			default:
				// Default menu item handling
				result = false;
				break;
		}
		if (!result && super.onOptionsItemSelected(item)) {
			result = true;
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		int id = v.getId();
		Intent intent;
		if (id == R.id.play) {
			if (audioService != null) {

				// Assign playlist to audio service
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;

				// Start playing, tell service
				intent = new Intent(
					audioService.getPlayAction(), null,
					Audio333706.this, audioService.getClass());
				intent.putExtra(
					"com.velrovan.nikitalagurohani.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra(
					"com.velrovan.nikitalagurohani.extra.PLAYER_TYPE", 0);
				startService(intent);

				// Send analytics event
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				// Pause playing, tell service
				intent = new Intent(
					audioService.getPauseAction(), null,
					Audio333706.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				// Stop playing, tell service
				intent = new Intent(
					audioService.getStopAction(), null,
					Audio333706.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				// Replay track and tell service
				intent = new Intent(
					audioService.getPreviousAction(), null,
					Audio333706.this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {

					// Rewind list and select new track to play on next
					playlist.previous();

					// Update the UI
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(
						this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				// Advance track and tell service
				intent = new Intent(
					audioService.getNextAction(), null,
					Audio333706.this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {

					// Advance list and select new track to play on next
					playlist.next(Playlist.AdvanceReason.MANUAL);

					// Update the UI
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(
						this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {

			// Toggle shuffle mode
			if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {

			// Cycle repeat mode
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			switch(repeatMode) {
				case OFF:
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(
						Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF use the plain icon, and only the
	 * tint tells them apart.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator =
			(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch(mode) {
				case OFF:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
						inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(
						activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
						ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(
						activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
						inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Update the shuffle indicator image for the given mode
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator =
			(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch(mode) {
				case SEQUENTIAL:

					// Turn shuffle indicator off
					shuffleIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(
						inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:

					// Turn shuffle indicator on
					shuffleIndicator.setColorFilter(
						activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(
						inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * With -1, the active color is the text color of the toolbar theme when that attribute exists,
	 * otherwise it stays as before. The inactive color is derived from the active one, and the
	 * shuffle and repeat icons get the inactive tint until their update methods retint them.
	 */
	private void applyThemeColors(int themeColor) {
		if (themeColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		}
		else {
			activeColor = themeColor;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(
				ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
		}
		ImageView playIndicator = (ImageView) findViewById(R.id.play);
		if (playIndicator != null) {
			playIndicator.setColorFilter(
				activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
		if (pauseIndicator != null) {
			pauseIndicator.setColorFilter(
				activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(activeColor);
		}
		TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(activeColor);
		}
		ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
		if (prevIndicator != null) {
			prevIndicator.setColorFilter(
				activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIndicator = (ImageView) findViewById(R.id.next);
		if (nextIndicator != null) {
			nextIndicator.setColorFilter(
				activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(
				inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(
				inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTextView = (TextView) findViewById(R.id.time_total);
		if (totalTextView != null) {
			totalTextView.setTextColor(activeColor);
		}
	}

	private boolean canWriteSettings() {
		// Below API level M the grant is not needed, so this is always true there.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
	}

	private void requestWriteSettingsPermission(int ringtoneTypeRequest, int trackItemIndex) {
		// Stores the pending request, then asks for confirmation; the positive button opens the
		// system write-settings screen for this package, and the result comes back to
		// onActivityResult under code 50.
		pendingRequestCode = ringtoneTypeRequest;
		pendingTrackIndex = trackItemIndex;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							{
								final Intent intent =
									new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.velrovan.nikitalagurohani"));
								startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQ);
							}
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

}
