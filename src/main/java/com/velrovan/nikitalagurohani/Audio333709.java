/*
 * Runs an audio player screen that lists a playlist in a RecyclerView, binds to AudioService for
 * playback, and mirrors the service's state in a control bar with a seek bar, title, time labels
 * and play, pause, previous, next, shuffle and repeat buttons. The playlist is either built
 * directly from resource arrays or, when it can be expanded, obtained from
 * Audio333709_PlaylistManager, which is driven by intents and answers with broadcasts that
 * PlaylistManagerReceiver handles. Binding and receiver registration happen in onStart and are
 * undone in onStop. On a fresh launch the first track starts once both the playlist and the
 * service are present, whichever arrives last. Shuffle and repeat modes are persisted in shared
 * preferences and pushed to both the local and the service playlist, while a per-row context menu
 * offers track info through two managed dialogs, sharing, and setting a track as ringtone,
 * notification or alarm sound.
 */
package com.velrovan.nikitalagurohani;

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
 * The list adapter calls back into onPlaylistItemSelected for row taps and into
 * onCreateItemContextMenu to fill a row's context menu. Control-bar buttons are wired to onClick
 * in onCreate.
 */
public class Audio333709 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuCreator {
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable uses it to
     * test the current theme.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * -1 marks the app title id as not yet read; onCreate fills it once.
     */
    int defaultAppTitle = -1;
    /**
     * Filled only by playbackConnection once binding completes, and cleared in onDestroy. Until
     * then it is null, which is why almost every method checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only by cacheConnection. The context-menu download and delete actions fall back to
     * starting AudioCacheService with an intent when this is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheLoader cacheLoader;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Any running cache check is cancelled and dropped in onStop.
     */
    private CacheRefreshTask cacheTask;
    /**
     * True only for a launch without saved state. Whichever of refreshList or onServiceConnected
     * first sees both a playlist and a service uses the flag to start track 0, then clears it so
     * the start happens once.
     */
    private boolean pendingStart;
    /**
     * The list shown in the RecyclerView. It is replaced whenever the playlist manager reports a
     * loaded or expanded list, and it may be swapped for the service's own instance when both
     * describe the same list.
     */
    private Playlist playlist;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int primaryColor = 0xdfffffff; // color used for highlighting media controls (default is transparent)
    /**
     * Colour for inactive indicators. applyTheme derives it from primaryColor, and the shuffle and
     * repeat icons switch between the two colours by mode.
     */
    private int secondaryColor = 0xdfffffff;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop unbinds. Only while it is
     * true does onStop call unbindService.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested and cleared in onStop. onStart uses it together with
     * serviceBound so that it never issues a second bind while one is already pending.
     */
    private boolean serviceStarting = false;
    /**
     * These four flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls whether the options-menu share item is shown or removed in onCreateOptionsMenu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Toggled on every blinker tick, so the elapsed-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Started when the service reports Paused and stopped on Playing, Preparing or Stopped. Each
     * time it is stopped, the time label is set back to visible so it never stays hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Constructed on the thread that creates the activity, so the runnables posted to it (dialog
     * removal and track-info display) run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and elapsed-time label from the service once, then re-posts itself
     * every 1000 ms for as long as the service reports playing. It stops on its own at pause or
     * stop.
     */
    private Runnable seekUpdater = new Runnable() {
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position. The bar still receives the raw value,
                    // but the label shows "0:00" rather than a formatted -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Re-posting only while playing ends the loop on pause. updatePlaybackUi
                    // starts the loop again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * These two fields carry the ringtone, notification or alarm request (codes 1, 2, 3) and the
     * track index across the write-settings screen and the storage permission prompt. They are
     * reset to -1 when the request finishes or is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Binding is started in onStart and in playTrack.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service object is obtained by dereferencing the binder's serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Called as soon as binding completes, so the controls reflect a service that may
            // already be playing this list.
            updatePlaybackUi();

            // If the service is already paused when the screen connects, the time label starts
            // blinking right away instead of waiting for the next state broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, receives this screen's playlist, along
                // with a reset error count and an instruction not to start paused.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setStartPaused(false);
                }
                else {
                    // When both lists describe the same tracks, the screen adopts the service's
                    // instance so that its current index and state drive the rows. The adapter is
                    // pointed at that instance too.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setStartPaused(false);
                        // update list adapter
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // The fresh-launch start happens here if the playlist was ready before the service
                // connected, under the same service-state rule as refreshList. Clearing the flag
                // keeps refreshList from starting playback a second time.
                if (pendingStart) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(servicePlaylist)) {
                        playTrack(0);
                    }
                    pendingStart = false;
                }
            }
            // Refreshes the indicators after connecting, because getShuffleMode and getRepeatMode
            // can fall back to the service's values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared here. audioService keeps its old reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Once connected, this asks the cache service to queue the file named below.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The file name is fixed for this screen.
            cacheService.queueFile("Audio333709_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };
    /**
     * Holds the display rotation captured at the end of onCreate, or -1 if no display was
     * available.
     */
    private int lastRotation = -1;
    /**
     * A single Toast is reused, so repeated shuffle or repeat taps replace the visible message
     * instead of stacking new ones.
     */
    private Toast toast = null;

    /**
     * Title colour from the toolbar swatch, which onToolbarSwatchReady also applies as the
     * control-bar background.
     */
    private int toolbarColor;
    /**
     * The last text put into the title view. It is saved across recreation and compared against
     * the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action found in the options menu, or null when needRefreshAction removed it or
     * the menu does not exist yet.
     */
    private MenuItem refreshItem;
    /**
     * True when resources mark the playlist as expandable. Only then are the manager-based load,
     * save, expand and refresh paths used.
     */
    private boolean playlistExpandable;
    /**
     * Records that a refresh animation was requested before refreshItem existed, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is set for expandable
     * playlists and carried across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;
    /**
     * True while the track info dialog (id 2) is meant to be visible. Both of that dialog's
     * listeners clear it, and it is saved so the dialog's contents can be rebuilt after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * These strings are filled by showTrackInfo and read by onPrepareDialog for dialog 2. An empty
     * or null value hides that row, except for the title, which falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is saved under "GettingTrackInfo" so that a
     * recreated activity knows a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * Compared against a track uri in isNewHtml, which decides whether a live-stream info fetch is
     * started. It is volatile, so writes from another thread become visible to the UI thread.
     */
    volatile String lastHtml;
    View trackInfoView;
    /**
     * The running info task, kept so that onDestroy or cancelling the progress dialog can stop it.
     */
    InfoLoader infoLoader;

    @Override
    protected void setContentView() {
        // Both the playlist and the music_controls ViewStub are in this layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Gives the base activity the list of parent activity class names from resources.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio333709_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only under a theme that the helper identifies as
        // "material".
        return themeHelper.isTheme(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The sequence here is: inflate the controls, wire the buttons, set up the list, restore
        // saved state, and then either ask the playlist manager for a list or build a static one.
        // Playback binding waits until onStart.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio333709_activity_title);

        // inflate the music controls from their ViewStub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub's layout resource is replaced with music_controls before inflation, so the
            // same stub can host the player bar.
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id it has in the music_controls layout
            // rather than taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View musicControlsView = stub.inflate();
            // Hides the stub if inflation produced no view.
            if (musicControlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not cached yet. updatePlayButtons uses the same
        // cache-or-find pattern.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView, because the calls below use it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // row sizes will always be the same
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultAppTitle == -1) {
            defaultAppTitle = AppUtils.getAppTitleId(this);
        }

        // true if track info was showing or being fetched before the activity was recreated
        boolean hadTrackInfo = false;
        // The keys read here mirror the ones written in onSaveInstanceState. A saved pendingItem
        // counts as track info in progress even when the dialog itself was not yet showing.
        if (savedInstanceState != null) {
            hadTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hadTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hadTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the last status or error text into the title label before the service
                // connects.
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // pendingStart is only true on a fresh launch, so rotating the screen never restarts
        // playback from track 0.
        pendingStart = (savedInstanceState == null);

        // The manager is still busy from an earlier instance, so no new load is started. Its
        // result broadcast will reach the receiver registered in onStart.
        boolean isExpanding = Audio333709_PlaylistManager.isLoadingOrExpanding(this);

        if (!isExpanding) {
            // check to see if there's a new playlist available
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio333709_track_types, R.array.Audio333709_track_files);

            // needRefreshAction must be set before the menu is created, so that
            // onCreateOptionsMenu keeps the refresh item for expandable lists.
            if (playlistExpandable) {
                needRefreshAction = true;
                // A day is the maximum age of the stored list passed to the playlist manager. After
                // a recreation with track info showing or being fetched, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !hadTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // this is a static playlist - load it directly from resources
                Playlist.Builder builder = new Playlist.Builder(this);
                // The same path and modes are used in expandPlaylist, so a static list and an
                // expanded list match on identity checks.
                builder.path = "Audio333709/playlist_812124_495624_333709";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio333709_track_files,
                        R.array.Audio333709_track_titles, R.array.Audio333709_track_descriptions,
                        R.array.Audio333709_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // Builds the adapter right away and, if the service is already bound, may start
                // track 0 for a fresh launch.
                refreshList();
            }
        }
        else {
            // Expandability is recomputed only on a fresh launch. After recreation, the value
            // restored from the bundle is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio333709_track_types, R.array.Audio333709_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion, not a plain load, shows the spinner. The call only sets a flag if
            // the menu does not exist yet.
            if (Audio333709_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // set the default media volume key behavior
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load an ad
        AdHelper.showAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // remember the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // This rotation is stored in lastRotation.
            lastRotation = display.getRotation();
        }

        // apply the default theme colors
        applyTheme(-1);
    }


    @Override
    protected void onRestart() {
        // For expandable lists, the manager's status decides the next step on returning to the
        // screen. An EXPANDED status triggers another expansion, and a SAVED status reloads the
        // stored list if it is at most a day old.
        super.onRestart();

        if (playlistExpandable) {
            // The ad refresh is only reached for expandable playlists.
            AdHelper.refresh();

            PlaylistStatus status = Audio333709_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // reload the stored list to make sure that it's up to date
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The inflated menu is then trimmed: the share and refresh items are kept or removed
        // according to the flags.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // set up "share" item
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // create refresh action
        if (needRefreshAction) {
            // refreshItem is captured here so that start and stop animation calls made later can
            // reach it. A request that arrived before the menu existed is replayed through
            // startProgressWhenReady.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload with the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Shows ads again into the content ad layout once the base class signals a delayed load.
        AdHelper.showAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a running info fetch so its callback does not act on a destroyed screen, and drops
        // the service reference.
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Before display, each submenu has the item matching the stored mode checked. SEQUENTIAL
        // maps to shuffle_mode_off, and any other shuffle mode maps to shuffle_mode_on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem itemToCheck = submenu.findItem(itemId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default choice if the mode matches no case.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem itemToCheck = submenu.findItem(itemId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Dialog 2 shows the gathered track info, and dialog 3 is the progress dialog shown while
        // that info is fetched. Their contents and the fetch itself are set up in onPrepareDialog.
        switch (id) {

            case 2: {
                // Kept in trackInfoView so that onPrepareDialog and onSaveInstanceState can reach
                // the inflated rows and the scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            // Closing the dialog in either way clears showingTrackInfo, so a later
                            // recreation does not rebuild the dialog's contents.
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
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the running loader, forgets the item, and removes the managed
                // dialog. This only happens when a loader exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields on every display. Dialog 3 starts the fetch
        // for pendingItem each time it is prepared.
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or null title falls back to the track_has_no_title string
                        // instead of hiding the row.
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each optional field (artist, album, year, shoutcast, description) follows
                    // the same rule: a non-empty value shows its heading, divider line and text,
                    // and an empty or null value hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // restore scroll position from a runnable, after layout
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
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
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                // The fetch type depends on the item: live streams use StreamInfoTask with the
                // uri, assets open a file descriptor, and everything else uses FileInfoTask with
                // the uri.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream info request goes out only when isNewHtml finds the uri differs
                        // from lastHtml. Otherwise the info is shown at once with empty metadata.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio333709_StreamInfoCallback(this, item));
                            infoLoader = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoCallback listener = new Audio333709_TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask audioInfoTask = new AssetInfoTask(listener);
                            infoLoader = audioInfoTask;
                            try {
                                String url = item.uri;
                                String folder = playlist.folder;
                                // Asset uris are relative to the playlist folder. For example,
                                // folder "music" and uri "a.mp3" open "music/a.mp3", and a null or
                                // empty folder opens "a.mp3" unchanged.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                audioInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                infoLoader = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio333709_ShowItemInfo(this, item));
                                }
                            }
                        }
                        else {
                            FileInfoTask remoteInfoTask = new FileInfoTask(listener);
                            infoLoader = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // Without a pending item there is nothing to fetch. Removal of dialog 3 is
                    // posted rather than done inline, because the dialog is still being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.refresh:
                // The list position and state are saved before the list is replaced by the
                // expansion.
                savePlaybackState();
                // expand the playlist. this will replace the current playlist when it's done
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;

                break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so the item is also passed to the base class,
            // whose result is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat choices are applied and reported as handled only when a playlist
                // exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                // The stop action is sent through startService with the service class taken from
                // the bound instance.
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share: {
                Intent share;
                String nowPlaying = "";
                // With a ready service, the share text uses the service's now-playing text unless
                // it equals no_track, with a remote track's uri appended. Without a ready service,
                // the current row of the local list is used if there is one.
                if (audioService != null && audioService.isReady()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }

                // If nothing else is available, the text falls back to a listening_to message
                // naming the app title.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppUtils.getAppTitle(this, defaultAppTitle));
                }

                share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);

                startActivity(share);
                handled = true;

                break;
            }
        }
        // Items this switch did not handle go to the base class, and its true result is passed
        // back.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return handled;
    }

    @Override
    public void onClick(View view) {

        // A null view is ignored.
        if (view == null) {
            return;
        }
        final int id = view.getId();
        Intent intent;
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this screen's list to the service and starts it at the list's current
                // index, or at 0 without a list, using player type 0.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.velrovan.nikitalagurohani.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.velrovan.nikitalagurohani.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.next) {
            // When the service plays this list, next and previous go to the service. Otherwise
            // only the local list's cursor moves (next counts as a MANUAL advance) and the rows
            // are redrawn, with no playback started.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE. The message names the
            // new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            String msg;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                msg = getString(R.string.audio_shuffle_is_on);
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            }
            else {
                msg = getString(R.string.audio_shuffle_is_off);
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            setShuffleMode(shuffleMode, msg);
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            String msg;
            // The repeat indicator cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
            // ALL_TRACKS (or any other value) back to OFF, with a toast for each new mode.
            switch (repeatMode) {
                case OFF:
                    msg = getString(R.string.repeating_current_song);
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    break;
                case ONE_TRACK:
                    msg = getString(R.string.repeating_all_songs);
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    break;
                case ALL_TRACKS:
                default:
                    msg = getString(R.string.repeat_is_off);
                    repeatMode = Playlist.RepeatMode.OFF;
                    break;
            }
            setRepeatMode(repeatMode, msg);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 come from requestAndSetSound and map to ringtone, notification
        // and alarm. A refused or cancelled prompt yields an empty or denied result, so nothing is
        // set.
        switch (requestCode) {
            case 1: {
                // if the request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // if the request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // if the request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed on to the base
        // class.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int swatchColor) {
        // A titleColor of -1 leaves the control-bar background unchanged, and the swatch colour is
        // applied to the controls either way.
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // apply the swatch color to buttons and text in the player UI
        applyTheme(swatchColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the system write-settings screen opened by
        // requestWriteSettings. If the user granted access, the stored request continues into the
        // storage permission step. Otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // system settings can now be modified
                if (this.pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestAndSetSound(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        // The base class always receives the result as well.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds share text in the form "title (artist, album, year)". Only the parts present are
     * included, and a remote item's uri is appended after a space. For example, title "Song",
     * artist empty, album "LP", year "1999" gives "Song (LP, 1999)". Without a title, only the uri
     * is used. The result is always wrapped in the listening_to format string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasTitle = title != null && title.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasTitle) {
                nowPlaying = title;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            nowPlaying += album;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            nowPlaying += year;
                        }
                    }
                    nowPlaying += ")";
                }
                // The uri is appended only on the path where a title exists. Without a title, the
                // uri is already the whole text.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here means the list position persists even when the activity is finished rather
        // than recreated.
        savePlaybackState();
        retaining = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every key written here is read back in onCreate. The dialog's scroll offset is read from
        // the live view only while the info dialog is showing; otherwise the last stored value is
        // saved.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved only when the manager is not already saving or expanding, so a save
        // never overlaps the manager's own work.
        if (playlistExpandable && !Audio333709_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel cache checks
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both binding flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // Each receiver registered in onStart is unregistered and nulled here, so the next onStart
        // registers a fresh one.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // null out UI elements
        titleView = null;
        seekBar = null;

        // The spinner is stopped here. Any expansion still running is picked up again in onCreate
        // or onRestart through the manager's status.
        stopRefreshAnimation();
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // The start action and player type 0 go with the bind intent, and BIND_AUTO_CREATE creates
        // the service if it is not running.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.velrovan.nikitalagurohani.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.velrovan.nikitalagurohani.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // register broadcast receiver
        if (audioServiceReceiver == null) {
            // The service's state, text, position, track and error broadcasts all go to
            // AudioServiceReceiver, which ignores them unless the service plays this list.
            IntentFilter filter = new IntentFilter("com.velrovan.nikitalagurohani.broadcast.STATE_CHANGED");
            filter.addAction("com.velrovan.nikitalagurohani.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velrovan.nikitalagurohani.broadcast.POSITION_CHANGED");
            filter.addAction("com.velrovan.nikitalagurohani.broadcast.TRACK_CHANGED");
            filter.addAction("com.velrovan.nikitalagurohani.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // register ringtone receiver
        if (ringtoneReceiver == null) {
            // These are the ringtone service's result actions.
            IntentFilter filter = new IntentFilter("com.velrovan.nikitalagurohani.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velrovan.nikitalagurohani.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // register playlist loaded receiver
        if (playlistReceiver == null) {
            // These are the playlist manager's result actions, which drive the list replacement
            // and the spinner.
            IntentFilter filter = new IntentFilter("com.velrovan.nikitalagurohani.Audio333709.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velrovan.nikitalagurohani.Audio333709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velrovan.nikitalagurohani.Audio333709.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velrovan.nikitalagurohani.Audio333709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velrovan.nikitalagurohani.Audio333709.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls immediately. If the service is not bound yet, this just disables
        // the seek bar until onServiceConnected runs.
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change. onPause clears the
        // mark.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPlaylistItemSelected(int index) {
        // Negative indices from the adapter are ignored, and any other index starts that track.
        if (index < 0) {
            return;
        }
        else {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int menuIndex) {
        // Each entry uses the row index as its item id and the action as its group id (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share). onContextItemSelected decodes them that
        // way.
        if (playlist != null && playlist.isValidIndex(menuIndex)) {
            AudioItem item = playlist.getItem(menuIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, menuIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is shown only on devices that report a phone type.
            if (ringtoneEnabled && hasPhoneHardware()) {
                menu.add(1, menuIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, menuIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, menuIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, menuIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row index set in onCreateItemContextMenu, and the group selects
        // the action. Cases that break out of the switch still return true at the end. Only
        // unknown groups and an id of -1 reach the base class.
        final int menuIndex = item.getItemId();
        if (menuIndex != -1) {
            final int group = item.getGroupId();
            Intent intent = null;
            switch (group) {
                case 6: {
                    // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Storing the item and showing dialog 3 starts the fetch in
                            // onPrepareDialog. The result later arrives in showTrackInfo, which
                            // opens dialog 2.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 4: {
                    // share
                    if (shareEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuIndex);
                            if (audioItem != null) {
                                String nowPlaying = getNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppUtils.getAppTitle(this, defaultAppTitle));
                                }

                                share = new Intent(android.content.Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            startActivity(share);
                            return true;
                        }
                    }
                    break;
                }

                case 1: {
                    // set ringtone
                    if (ringtoneEnabled) {
                        // For ringtone, notification and alarm, the first step is permission to
                        // write system settings (needed from Android M on). Without it, the
                        // request is parked and the settings screen is offered first.
                        if (canWriteSettings()) {
                            requestAndSetSound(1, menuIndex);
                        }
                        else {
                            requestWriteSettings(1, menuIndex);
                        }
                        return true;
                    }
                    break;
                }
                case 2: {
                    // set notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestAndSetSound(2, menuIndex);
                        }
                        else {
                            requestWriteSettings(2, menuIndex);
                        }
                        return true;
                    }
                    break;
                }
                case 3: {
                    // set alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestAndSetSound(3, menuIndex);
                        }
                        else {
                            requestWriteSettings(3, menuIndex);
                        }
                        return true;
                    }
                    break;
                }

                case 11: {
                    // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        // Only cacheable, non-live items are downloaded. The bound cache service
                        // is called directly, and otherwise a DOWNLOAD intent with AUTOPLAY true
                        // starts the cache service.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                intent = new Intent("com.velrovan.nikitalagurohani.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velrovan.nikitalagurohani.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.velrovan.nikitalagurohani.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                }
                case 12: {
                    // download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        // This is the same rule as download-and-play, but with autoplay false.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                                return true;
                            }
                            else {
                                intent = new Intent("com.velrovan.nikitalagurohani.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velrovan.nikitalagurohani.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.velrovan.nikitalagurohani.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    // play track
                    playTrack(menuIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case 16:
                case 17: {
                    // pause or stop the current track
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
                        audioService.errorCount = 0;
                        audioService.setStartPaused(false);
                        String action = group == 16 ? audioService.getPauseAction() : audioService.getStopAction();
                        intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                }
                case 18: {
                    // reset playback position
                    if (audioService != null && playlist != null) {
                        boolean notify = false;
                        // If the row is the service's current track, the service seeks to 0 and
                        // the cached progress is zeroed. For any other row, only the cached
                        // progress is zeroed, and that needs the cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
                            audioService.errorCount = 0;
                            audioService.setStartPaused(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(menuIndex), 0);
                            }
                            notify = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(menuIndex), 0);
                            notify = true;
                        }
                        if (notify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // delete downloaded track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            // Without a bound cache service, a DELETE intent with the item's uri
                            // starts the service.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                intent = new Intent("com.velrovan.nikitalagurohani.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velrovan.nikitalagurohani.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void applyTheme(int themeColor) {

        // -1 asks for the toolbar theme's text colour. If the theme attribute resolves to 0,
        // primaryColor keeps its previous value. Any other argument is used directly.
        if (themeColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
                // primaryColor gets used for color of media control buttons
                primaryColor = themeColor;
            }
        }
        else {
            primaryColor = themeColor;
        }

        // setup secondaryColor
        secondaryColor = primaryColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, theme), primaryColor);
        }
        // The play, pause, previous and next buttons and the three text labels take primaryColor.
        // The shuffle and repeat indicators take secondaryColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toast messages. Any other type
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up lazily and cached. A missing view makes this call a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTitleText(String title) {
        // statusText is updated even when the view is missing, so saved state and the stop logic
        // still see the latest text.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void savePlaylist() {
        // The current playlist is handed to the manager through its static setter before the SAVE
        // intent is sent, so the manager can write it to the named JSON file.
        Intent intent = new Intent("com.velrovan.nikitalagurohani.Audio333709.PlaylistManager.action.SAVE", null, this,
                Audio333709_PlaylistManager.class);
        intent.putExtra("com.velrovan.nikitalagurohani.PlaylistManager.extra.FILENAME", "Audio333709_playlist.json");
        Audio333709_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the named JSON file, passing the maximum age in milliseconds. The
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maximumAge) {
        Intent intent = new Intent("com.velrovan.nikitalagurohani.Audio333709.PlaylistManager.action.LOAD", null, this,
                Audio333709_PlaylistManager.class);
        intent.putExtra("com.velrovan.nikitalagurohani.PlaylistManager.extra.FILENAME", "Audio333709_playlist.json");
        intent.putExtra("com.velrovan.nikitalagurohani.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.velrovan.nikitalagurohani.Audio333709.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio333709_PlaylistManager.class);
        // An empty builder with this screen's path and modes is handed to the manager. The intent
        // carries the resource array ids it expands from, the file to save to, and a request to
        // save after expanding.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio333709/playlist_812124_495624_333709";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio333709_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.velrovan.nikitalagurohani.PlaylistManager.extra.FILES_RES_ID", R.array.Audio333709_track_files);
        intent.putExtra("com.velrovan.nikitalagurohani.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio333709_track_titles);
        intent.putExtra("com.velrovan.nikitalagurohani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio333709_track_descriptions);
        intent.putExtra("com.velrovan.nikitalagurohani.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio333709_track_types);
        intent.putExtra("com.velrovan.nikitalagurohani.PlaylistManager.extra.FILENAME", "Audio333709_playlist.json");
        intent.putExtra("com.velrovan.nikitalagurohani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
        startRefreshAnimation();
    }

    private void refreshList() {

        // Without a RecyclerView there is nothing to refresh, and the pending start waits for a
        // later call.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter. Later calls only swap its playlist, so the
            // RecyclerView keeps its adapter instance.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio333709));
        }
        else {
            // update list adapter
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restores the first fully visible row stored by savePlaybackState, defaulting to 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (pendingStart && playlist != null && audioService != null) {
            boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
            // Precedence makes this "stopped, or (paused and showing another list)". For example,
            // a service paused on this same list is left paused, while a stopped service always
            // starts track 0.
            if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                playTrack(0);
            }
            pendingStart = false;
        }
    }

    private void showToast(String message) {

        // A null or empty message shows nothing.
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holds the shuffle and repeat modes. The list position uses the
        // activity's own preferences instead.
        return getSharedPreferences("com.velrovan.nikitalagurohani.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL. Because valueOf returns a constant or
     * throws, the playlist, service and SEQUENTIAL fallbacks run only when no preferences object
     * is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            }
            else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local list is reshuffled whenever SHUFFLE is chosen. The service list is reshuffled
        // only if it does not already share its order with the local list, so the two stay in
        // step.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist == null || !servicePlaylist.sharesOrderWith(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is stored before the next
                // getShuffleMode reads it.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * This works the same way as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            }
            else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service receives the mode through its setter, and the local list has its field set
        // directly. The indicator and preferences follow.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, for example on an empty list. 0 is stored
            // instead, so the restore in refreshList gets a valid position.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The local list's playback state name and current index are stored with
                        // the list position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the local list describes the same tracks as the service's
        // list. This gate decides whether service broadcasts, seeking and next or previous affect
        // this screen.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isCached(String uri) {
        // An item counts as cached only when the cache service is bound, the uri is non-empty, and
        // a file exists at the path the service maps that uri to.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    private void updatePlayButtons(boolean showPauseButton) {
        // Pause is shown only when requested and the service plays this list. Otherwise play is
        // shown. Exactly one of the two is visible.
        boolean showPause = showPauseButton && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SEQUENTIAL and unknown modes get the inactive colour, and SHUFFLE gets primaryColor
            // on the current drawable.
            switch (shuffleMode) {
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF shows the plain icon in the inactive colour. ONE_TRACK shows the single-repeat
            // icon and ALL_TRACKS the plain icon, both in primaryColor. In ALL_TRACKS, the later
            // SRC_IN filter is the one left in effect.
            switch (repeatMode) {
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void requestAndSetSound(int requestCode, int index) {
        // Records the request so it can resume after the storage permission prompt. The permission
        // result arrives in onRequestPermissionsResult with the same code (1, 2 or 3).
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;

        String requiredPermissions = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        boolean hasWriteExternalStorage = ContextCompat.checkSelfPermission(this,
                requiredPermissions) == PackageManager.PERMISSION_GRANTED;

        if (!hasWriteExternalStorage) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    requiredPermissions);

            // If the system asks for a rationale, a confirm dialog explains first. Only the
            // positive button requests permission, and every other outcome clears the pending
            // request.
            if (shouldShowRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio333709.this,
                                                new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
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
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // have permission, just call setSound
            switch (requestCode) {
                case 1:
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private void setSound(int index, int ringtoneType) {
        // External storage must be mounted. Live streams are refused by name, and a ringtone is
        // refused on devices without a phone.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index) ?
                        playlist.getItem(index) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            // send intent to service
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.velrovan.nikitalagurohani.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.velrovan.nikitalagurohani.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.velrovan.nikitalagurohani.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int index) {
        AudioItem item = null;
        if (playlist != null) {
            // The local cursor moves even if playback cannot start. The item to play is taken from
            // the adapter at the same index.
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setStartPaused(false);

            // start playing the track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velrovan.nikitalagurohani.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes the next updatePlaybackUi rewrite the title from the
            // service.
            titleView = null;
            // If the screen is not yet bound, it binds with the same intent. The UI is then
            // refreshed in onServiceConnected instead of here.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private void updatePlaybackUi() {

        // The seek bar is re-found on every call, because onStop nulls it. It is enabled only
        // while the service plays this list.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isReady()) {
                    // The bar's maximum is the service's duration, so positions from the service
                    // and from the user's drag use the same units.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    // An unknown duration of -1 is shown as "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second seekUpdater loop while playing.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only on this list. Programmatic
                        // progress changes from the updater are ignored here.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // no op
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // no op
                    }
                });
                // Buttons follow the service's playing state, as gated again by updatePlayButtons.
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Called with fetched or empty metadata. It clears the loader state at once, then on the UI
     * thread closes the progress dialog, fills the trackInfo fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        infoLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Metadata other than the shared empty instance adds the current song under
                    // the item title, plus a block of server status, listener counts and bitrate.
                    // Empty metadata shows just the item title with no stream block.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                                item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
                        trackInfoShoutcast = getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) +
                                lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty on this path, so onPrepareDialog hides
                    // those rows. The description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // hands the given playlist to the service, keeping the current track if the service plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the new list to playlist before calling, so playlist and newPlaylist
        // are the same object there. Without a service list, the new list is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                if (!servicePlaylist.isIdentical(playlist)) {
                    // When the service plays some unrelated list, it is left untouched.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current item is located in the new list, first by item and
                    // then by uri, when the service list's own index is -1 or points at a
                    // different item. For example, a track at index 4 in the old list that moved
                    // to index 2 is found as 2.
                    if (index == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(audioItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state so the rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private boolean isNewHtml(String html) {
        // A null value is never new. Otherwise the value is new when it differs from lastHtml.
        return html != null && !html.equals(lastHtml);
    }

    private void startRefreshAnimation() {
        // The flag stays set when the menu item does not exist yet. onCreateOptionsMenu then calls
        // this again after finding refreshItem, and the flag is cleared once the item is passed
        // on.
        startProgressWhenReady = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshItem);
            startProgressWhenReady = false;
        }
    }

    private void stopRefreshAnimation() {
        // The flag is cleared even without a menu item, so a later menu creation does not start
        // the spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private boolean hasPhoneHardware() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only an explicit PHONE_TYPE_NONE
        // reports no phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Only the positive button opens the system settings screen for this package, with request
        // code 50, which onActivityResult handles. Any other button or a cancel drops the pending
        // request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.velrovan.nikitalagurohani"));
                                startActivityForResult(intent, 50);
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

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        // Callers' click listeners switch on which, treating BUTTON_POSITIVE as consent and
        // anything else as refusal. Their cancel listener handles back or outside taps.
        new android.support.v7.app.AlertDialog.Builder(this)
                .b(message)
                .a(clickListener)
                .b(clickListener)
                .a(cancelListener)
                .b()
                .show();
    }

    /**
     * Registered in onStart and unregistered in onStop, so the screen only reacts to service
     * broadcasts while started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service plays this screen's list, so another
            // list's playback never moves these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.velrovan.nikitalagurohani.broadcast.STATE_CHANGED".equals(action)) {

                String stateExtra = intent.getStringExtra("com.velrovan.nikitalagurohani.extra.STATE");
                intent.getIntExtra("com.velrovan.nikitalagurohani.extra.PLAYER_TYPE", 0);

                // The state extra must name an AudioService.PlaybackState constant. Each state
                // sets the buttons, blinker, seek bar and time label, and the rows are then
                // redrawn.
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        // hide blinker
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Paused:
                        updatePlayButtons(false);
                        // show blinker
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        // hide blinker
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop, a leftover track title is cleared, but a no_track message is
                        // kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                }

                // update visible views
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.velrovan.nikitalagurohani.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates move the bar and label without waiting for the
                    // once-per-second updater. A missing extra gives 0.
                    int position = intent.getIntExtra("com.velrovan.nikitalagurohani.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.velrovan.nikitalagurohani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.velrovan.nikitalagurohani.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped, unless the title currently shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            }
            else if ("com.velrovan.nikitalagurohani.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.velrovan.nikitalagurohani.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.velrovan.nikitalagurohani.extra.ERROR_MESSAGE");
                // Errors replace the title text. A broadcast with no message leaves the title
                // unchanged.
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR results between onStart and
     * onStop.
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

    /**
     * Turns the playlist manager's broadcasts into list replacement and spinner control. A missing
     * stored list falls back to expandPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = null;
            if ("com.velrovan.nikitalagurohani.Audio333709.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before playlist is replaced, so it compares the service against
                // the old list. A service with no list counts as a match.
                boolean isSameAsService = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist builtPlaylist = Audio333709_PlaylistManager.getCurrentPlaylist();
                // The built list takes the stored repeat and shuffle modes before the service and
                // adapter see it.
                if (builtPlaylist != null) {
                    playlist = builtPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // save the new playlist
                    savePlaylist();
                    if (isSameAsService) {
                        // update the new playlist for the service
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlaybackUi();

                    // Resumes blinking if the service is paused on the newly adopted list.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.velrovan.nikitalagurohani.Audio333709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no stored playlist, so build one
                expandPlaylist();
            }
            else if ("com.velrovan.nikitalagurohani.Audio333709.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This is the same check as for a load, taken before the old list is replaced.
                boolean isSameAsService = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist builtPlaylist = Audio333709_PlaylistManager.getCurrentPlaylist();
                if (builtPlaylist != null) {
                    playlist = builtPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isSameAsService) {
                        // update the new playlist for the service
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The spinner stops whether or not a list was built.
                stopRefreshAnimation();
            }
            else if ("com.velrovan.nikitalagurohani.Audio333709.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.velrovan.nikitalagurohani.Audio333709.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.velrovan.nikitalagurohani.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The status extra must name a PlaylistStatus constant. Only an expansion
                    // error stops the spinner, and load or save errors change nothing here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The activity field must be assigned before execution, because doInBackground reads the
     * playlist and both services through it. The work runs off the UI thread, and the UI is
     * refreshed only in onPostExecute.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio333709 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Synchronizes the cache with the cache service
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            // Both loops stop early once the task is cancelled.
            Playlist playlist = activity.playlist;
            boolean itemUpdated = false;
            if (playlist != null && activity.cacheService != null) {
                // Items marked downloaded are unmarked when caching is disabled or their file is
                // gone, so the rows never claim a missing file.
                boolean keepCached = CachePrefs.isCacheEnabled();
                boolean autoCache = CachePrefs.isAutoCacheEnabled();
                // check service status
                if (activity.audioService != null) {
                    boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in, so no row
                    // counts as current.
                    AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    for (int i = 0, len = activity.playlist.size(); i < len && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!keepCached || !activity.isCached(uri)) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        itemUpdated = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-caching on, queued cacheable non-live items are sent
                                // to download, without autoplay.
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    // add any queued items
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // set streaming/playing items which are not
                                    // currently playing to STOPPED
                                    if (!isPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        itemUpdated = true;
                                    }
                                }
                            }
                            // check playback status of the current item
                            if (isPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    boolean isStreaming = activity.audioService.isStreaming();
                                    activity.cacheService.setStatus(uri, isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    itemUpdated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    itemUpdated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the downloaded flags are reconciled.
                    for (int i = 0, len = activity.playlist.size(); i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                if (activity.cacheService.getItem(uri).downloaded) {
                                    if (!keepCached || !activity.isCached(uri)) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        itemUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // The returned flag tells onPostExecute whether any cache entry changed.
            return new Boolean(itemUpdated);
        }

        /**
         * Updates the adapter on the UI thread.
         *
         * @param result a Boolean indicating that an item has changed
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemUpdated = (Boolean) result;
            // The rows are redrawn only if something changed and the task was not cancelled
            // meanwhile.
            if (!isCancelled() && itemUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
