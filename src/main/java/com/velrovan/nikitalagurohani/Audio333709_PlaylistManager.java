/*
 * Handles playlist load, expand and save requests in sequence on a worker thread, keeps a status
 * for each step and announces results to other components through broadcasts. A LOAD reads a file
 * with Playlist.Loader and refuses it when it is too old. An EXPAND rebuilds the shared current
 * playlist from four string-array resources with Playlist.Expander, and a SAVE writes that
 * playlist with a fresh Loader. All status changes go through setStatus, which stores the value in
 * a field and commits it to private preferences, so the static queries can read it from any
 * context. The static currentPlaylist ties the steps together: a successful LOAD or EXPAND
 * replaces it, and EXPAND and SAVE depend on it being set beforehand.
 */
package com.velrovan.nikitalagurohani;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each started intent reaches onHandleIntent on one worker thread, in the order received, so two
 * requests never run together; onStartCommand and onDestroy write the volatile fields from the
 * main thread.
 */
public class Audio333709_PlaylistManager extends IntentService {

    /**
     * Name of the preferences file where setStatus stores the latest status under the key STATUS
     * and readStatus reads it back.
     */
    private static final String SHARED_PREF_NAME = "com.velrovan.nikitalagurohani.Audio333709.PlaylistManager";

    //
    // state and helpers
    //

    // PlaylistStatus
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // the current playlist
    private static Playlist currentPlaylist;

    // Playlist.Loader
    private volatile Playlist.Loader loader;

    // Playlist.Expander
    private volatile Playlist.Expander expander;

    // set by a CANCEL command to stop loading or expanding as soon as possible
    private volatile boolean cancelled;

    /**
     * Stays null until a LOAD or EXPAND succeeds or setCurrentPlaylist runs; the field is static,
     * so all instances in the process see the same playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The playlist is returned only if the file opens, the loader is neither cancelled nor failed
     * afterwards, and the age check passes; every other path returns null. When open() leaves the
     * loader cancelled or failed, this method sets no status, so LOADING from the caller remains.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.Loader();
        if (this.loader != null) {
            PlaylistStatus status;
            try {
                long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    long lastModified = this.loader.timestamp;
                    long age = now - lastModified;
                    // Age is the current time minus the file timestamp. Under the one-day default
                    // of 86,400,000 ms, a file 2 hours old gives 7,200,000 and is read as FRESH,
                    // and a file 25 hours old gives 90,000,000 and becomes STALE. A timestamp
                    // later than now gives a negative age and is STALE as well.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                return playlist;
            } catch (FileNotFoundException ignored) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }

    /**
     * Takes a context and is static, so components outside the service can check progress; with no
     * stored key it returns UNKNOWN, and the stored text is an enum name written by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, android.content.Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusString);
        }
        return playlistStatus;
    }

    /**
     * The status local stays null only on success, which sends PLAYLIST_SAVED with the filename; a
     * null playlist, a null or empty filename, or an IOException from write() sets it to
     * ERROR_SAVING, and the check at the end then stores it and sends the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        PlaylistStatus status = null;
        if (playlist == null || filename == null || "".equals(filename)) {
            status = PlaylistStatus.ERROR_SAVING;
        } else {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.Loader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Notify clients that this playlist has been saved.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.velrovan.nikitalagurohani.Audio333709.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.velrovan.nikitalagurohani.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                    status = PlaylistStatus.ERROR_SAVING;
                }
            }
        }
        if (status != null) {
            setStatus(status);
            // The error broadcast takes its status from the field, so storing ERROR_SAVING first
            // is what puts that value in the broadcast.
            broadcastError(filename, null);
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, android.content.Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id extras are present only when not null, so receivers have to cope
     * with either missing; the status extra is read from the field, so it must be set before this
     * call.
     */
    private void broadcastError(String filename, String playlistId) {
        // Notify clients that there was an error.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.velrovan.nikitalagurohani.Audio333709.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.velrovan.nikitalagurohani.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.velrovan.nikitalagurohani.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.velrovan.nikitalagurohani.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    //
    // static status queries
    //

    static boolean isExpanding(ContextWrapper context) {
        // The persisted value is read instead of the field, so no instance is needed; after a run
        // ends the stored status is a final one such as EXPANDED or ERROR_LOADING, and all three
        // queries then return false.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //
    // Overrides
    //

    public Audio333709_PlaylistManager() {
        super("Audio333709_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader still loading or saving is marked CANCELLED by setting its state, except while
        // the status is SAVING, when it is left untouched so a running write is not flagged.
        if (this.status != PlaylistStatus.SAVING) {
            // If the loader is busy, then try to cancel it
            if (this.loader != null) {
                if (this.loader.isLoading() || this.loader.isSaving()) {
                    this.loader.state = Playlist.Loader.State.CANCELLED;
                }
            }
        }
        // A running or pending expander is cancelled; the EXPAND branch turns a cancelled expander
        // into CANCELLED_EXPANDING.
        if (this.expander != null) {
            // If the expander is running, then try to cancel it
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) {
            String action = workIntent.getAction();
            if ("com.velrovan.nikitalagurohani.Audio333709.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = workIntent.getStringExtra("com.velrovan.nikitalagurohani.PlaylistManager.extra.FILENAME");
                // The default maximum age is a day. Passing 0 or less accepts any age.
                long maxAgeMillis = workIntent.getLongExtra("com.velrovan.nikitalagurohani.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    // Invalid filename parameter.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load the playlist.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The load becomes CANCELLED_LOADING if the cancel flag is set, the loader is
                    // marked cancelled, or an expander left over from an earlier cancelled EXPAND
                    // is still held, even if a playlist was read. Nothing resets the flag to
                    // false, so each later LOAD on this instance is reported as cancelled too.
                    if (!this.cancelled &&
                            (this.loader == null || !this.loader.isCancelled()) &&
                            (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                        /*
                        The playlist was successfully loaded.
                        Broadcast it.
                        */
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.velrovan.nikitalagurohani.Audio333709.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                                // The shared playlist changes only after a successful load that
                                // was not cancelled; the broadcast itself holds just the filename.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.velrovan.nikitalagurohani.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                        /*
                        This playlist was not loaded.
                        */
                            // Notify clients that the playlist could not be loaded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.velrovan.nikitalagurohani.Audio333709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left behind: NOT_FOUND,
                            // ERROR_LOADING or STALE, or LOADING if the loader was failed after
                            // open().
                            broadcastIntent.putExtra("com.velrovan.nikitalagurohani.PlaylistManager.extra.STATUS", this.status.name());
                            broadcastIntent.putExtra("com.velrovan.nikitalagurohani.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.velrovan.nikitalagurohani.Audio333709.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesArrayResId = workIntent.getIntExtra("com.velrovan.nikitalagurohani.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayResId = workIntent.getIntExtra("com.velrovan.nikitalagurohani.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayResId = workIntent.getIntExtra("com.velrovan.nikitalagurohani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayResId = workIntent.getIntExtra("com.velrovan.nikitalagurohani.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = workIntent.getStringExtra("com.velrovan.nikitalagurohani.PlaylistManager.extra.FILENAME");
                    // A save needs the flag plus a non-empty filename; a null filename still
                    // passes here, and savePlaylist then ends in ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && workIntent.getBooleanExtra("com.velrovan.nikitalagurohani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // This flag is checked before the resources are read. A CANCEL arriving
                    // during expand() shows up through the expander's own cancelled state below.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Keeping the expander in the field before expand() runs lets
                            // onStartCommand and onDestroy cancel it; its id and title come from
                            // the current playlist, and the following lines copy the other
                            // metadata.
                            this.expander = (new Playlist.Expander(playlist.id, playlist.title));
                            if (this.expander != null) {
                                // setTracks takes the arrays as files, titles, descriptions and
                                // track types, in that order, and returns the expander so expand()
                                // can be called on the result.
                                String[] filesArray = res.getStringArray(filesArrayResId);
                                String[] titlesArray = res.getStringArray(titlesArrayResId);
                                String[] descriptionsArray = res.getStringArray(descriptionsArrayResId);
                                String[] trackTypesArray = res.getStringArray(trackTypesArrayResId);
                                this.expander.description = playlist.description;
                                this.expander.author = playlist.author;
                                this.expander.category = playlist.category;
                                this.expander.version = playlist.version;
                                this.expander.folder = playlist.folder;
                                // This is where the playlist is expanded.
                                expandedPlaylist =
                                        (this.expander.
                                                setTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).
                                                expand());
                            }
                        }
                    }
                    // Cancellation wins over a result, so a playlist returned by a cancelled
                    // expander is dropped. A cancel found before expanding was reported above.
                    if (this.cancelled) {
                    } else if (this.expander != null && this.expander.isCancelled()) {
                        // Reached when the expander was cancelled during expand(); playlistId was
                        // read before expansion, so the error still identifies the playlist being
                        // expanded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Because EXPANDED is stored before the optional save, a request with
                        // saveAfterExpanding finishes with SAVED or ERROR_SAVING as its stored
                        // status.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            // Notify clients that the playlist has been expanded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.velrovan.nikitalagurohani.Audio333709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // The shared playlist is swapped in before sending, and the broadcast
                            // includes only the playlist id.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.velrovan.nikitalagurohani.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist no expansion is possible, and the error has no
                    // filename or id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.velrovan.nikitalagurohani.Audio333709.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is stored here and once more in savePlaylist; a missing current playlist
                // or filename makes the request end as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = workIntent.getStringExtra("com.velrovan.nikitalagurohani.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.velrovan.nikitalagurohani.Audio333709.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent workIntent, int flags, int startId) {
        // onStartCommand runs on the main thread before super.onStartCommand enqueues the intent,
        // so a CANCEL takes effect while an earlier request is still in progress rather than after
        // it; the queued CANCEL is then ignored by onHandleIntent.
        if (workIntent != null &&
                "com.velrovan.nikitalagurohani.Audio333709.PlaylistManager.action.CANCEL".equals(workIntent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.Loader.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf() requests that the service stop, which leads to onDestroy and the
            // cancellation checks there.
            stopSelf();
        }
        return super.onStartCommand(workIntent, flags, startId);
    }

}
