/*
 * Runs an Android service that keeps a map from audio URIs to cache entries and passes the slow
 * work to other services: downloads go to FileDownloader, and saving or loading the whole map goes
 * to AudioCacheSaver and AudioCacheLoader. Those services report back by broadcast. Three
 * receivers, registered in setupCache, turn those reports into map updates and into this service's
 * own AudioCache broadcasts. Switching cache files takes two steps: queueFile records
 * pendingFileName and saves the current file, and the saver receiver starts loading the pending
 * file once that save ends. Each status change in the map is broadcast as STATUS_CHANGE and is
 * also passed to an optional listener.
 */
package com.velrovan.nikitalagurohani;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.velrovan.nikitalagurohani.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Every CacheLoader method forwards to cache and returns a fallback value once onDestroy has set
 * cache to null.
 */
public class AudioCacheService extends Service implements CacheLoader {
	
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Set when a save or load is started and cleared when its result arrives or the receiver is
	 * torn down.
	 */
	private boolean saving;
	private boolean loading;
	/**
	 * Name of the file whose save is in progress, or "" when idle. startSave skips a second
	 * request for the same name, and the saver receiver ignores results for any other name.
	 */
	private String savingFileName;
	/**
	 * Same role as savingFileName, for loads: it guards startLoad and filters the loader
	 * receiver's broadcasts.
	 */
	private String loadingFileName;
	/**
	 * File whose contents are in cache. It is set only when a load completes, so while it is empty
	 * queueFile loads instead of saving.
	 */
	private String currentFileName = "";
	/**
	 * File to load once the running save of currentFileName ends; "" when no switch is queued.
	 */
	private String pendingFileName = "";
	private CacheListener listener;
	/**
	 * Starts as an empty map, is replaced by each loaded map, and becomes null in onDestroy. Each
	 * assignment shown is an AudioCacheMap, which the cast in startSave relies on.
	 */
	private CacheLoader cache = new AudioCacheMap();
	private final Handler handler = new Handler();
	
	/**
	 * From API 33 (TIRAMISU) a runtime receiver must state whether it is exported;
	 * RECEIVER_NOT_EXPORTED means only broadcasts from this app reach it. Older versions use the
	 * plain overload.
	 */
	private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}
	
	/**
	 * Replaces a null cache or the shared EMPTY_CACHE instance with a fresh map, so the listener
	 * below is set on a map owned by this service. Each receiver is created only when its field is
	 * null, so calling this again does not register twice.
	 */
	private void setupCache()
	{
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE)
			cache = new AudioCacheMap();
		
		// Each status change is broadcast first and then passed to the optional listener. The
		// LOADED branch of the loader receiver attaches the same wrapper to a newly loaded map, so
		// a change here must be repeated there.
		cache.setListener(new CacheListener() {
			@Override
			public final void onStatusChanged(String uri, CacheState state)
			{
				broadcastStatus(uri, state);
				if (listener != null)
					listener.onStatusChanged(uri, state);
			}
		});
		
		if (downloaderReceiver == null)
		{
			// An intent carrying CATEGORY_DEFAULT only matches a filter that lists that category,
			// so each filter here adds it.
			IntentFilter downloadFilter = new IntentFilter("com.velrovan.nikitalagurohani.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.velrovan.nikitalagurohani.FileDownloader.broadcast.DOWNLOADING");
			downloadFilter.addAction("com.velrovan.nikitalagurohani.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.velrovan.nikitalagurohani.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerPrivateReceiver(downloaderReceiver,downloadFilter);
		}
		
		if (saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.velrovan.nikitalagurohani.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.velrovan.nikitalagurohani.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.velrovan.nikitalagurohani.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				registerPrivateReceiver(saverReceiver, saverFilter);
				// A freshly registered receiver has no save to track, so the save state starts
				// idle.
				saving = false;
				savingFileName = "";
			}
		}
		
		if (loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.velrovan.nikitalagurohani.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.velrovan.nikitalagurohani.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.velrovan.nikitalagurohani.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				registerPrivateReceiver(loaderReceiver, loaderFilter);
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	// START_NOT_STICKY - If the service's process is killed while it is started (after returning from onStartCommand(Intent, int, int)), 
	//                    then leave it in the started state but don't retain this delivered intent. This is only valid while there are pending startService() calls which have not arrived yet, 
	//                    else the service will be considered to have stopped before ever having started up, and will be garbage collected. 
	//                    Later a call to Service.startService(Intent) will re-create the service; it will not be re-delivered the pending Intents however.
	//
	//                    To ensure your app is only restarted if there are pending intents, 
	//                    use stopSelf(int) to ensure the service is only stopped once all pending intents have been processed. 
	//                    This is the inherent behaviour of IntentService. This is best for non-essential tasks that can easily be put off until some later point, 
	//                    or for things that can be easily be picked up later (like monitoring data) or work previously incomplete which could be rescheduled for later execution
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		if (action.equals("com.velrovan.nikitalagurohani.AudioCache.action.START"))
		{
			// do nothing
		}
		else if (action.equals("com.velrovan.nikitalagurohani.AudioCache.action.SAVE_CACHE"))
		{
			// A missing or empty FILENAME extra falls back to the default cache file name.
			String fileName = intent.getStringExtra("com.velrovan.nikitalagurohani.extra.FILENAME");
			startSave((fileName != null && fileName.length() != 0) ? fileName : "com.velrovan.nikitalagurohani_cache.dat");
		}
		else if (action.equals("com.velrovan.nikitalagurohani.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.velrovan.nikitalagurohani.extra.FILENAME");
			startLoad((fileName != null && fileName.length() != 0) ? fileName : "com.velrovan.nikitalagurohani_cache.dat");
		}
		else if (action.equals("com.velrovan.nikitalagurohani.AudioCache.action.SET_ITEM"))
		{
			
		}
		else if (action.equals("com.velrovan.nikitalagurohani.AudioCache.action.DOWNLOAD"))
		{
			// Missing boolean extras default to false, so a cached copy is reused and playback
			// does not start automatically.
			download(intent.getStringExtra("com.velrovan.nikitalagurohani.extra.FROM_URI"),
					 intent.getBooleanExtra("com.velrovan.nikitalagurohani.extra.OVERWRITE",false),
					 intent.getBooleanExtra("com.velrovan.nikitalagurohani.extra.AUTOPLAY",false));
		}
		else if (action.equals("com.velrovan.nikitalagurohani.AudioCache.action.DELETE"))
		{
			deleteCachedFile(intent.getStringExtra("com.velrovan.nikitalagurohani.extra.FROM_URI"));
		}
		
		return START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes Android call onRebind, rather than onBind again, when clients bind
		// after all have unbound.
		return true;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Bound clients get a binder that holds this service, so they can call its public methods
		// directly.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public void onCreate()
	{
		setupCache();
	}
	
	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before the final save, because no one remains to hear its
		// result. This also clears savingFileName, so a save of currentFileName that is still
		// running does not block the new one.
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		
		// The save must run while cache is still non-null, since startSave requires a live map. If
		// nothing was ever loaded, currentFileName is "" and nothing is saved.
		startSave(currentFileName);
		
		if (cache != null)
			cache.setListener(null);
		
		// From here on, every CacheLoader method returns its fallback value.
		cache = null;
	}
	
	@Override
	public final CacheItem getItem(String uri)
	{
		// Returns CacheItem.empty() once the map is gone.
		return (cache != null) ? cache.getItem(uri) : CacheItem.empty();
	}
	
	@Override
	public final boolean hasItem(String uri)
	{
		return (cache != null) ? cache.hasItem(uri) : false;
	}

	@Override
	public final String getCacheDirectory()
	{
		return (cache != null) ? cache.getCacheDirectory() : "";
	}

	@Override
	public final void setProgress(String uri, int progress)
	{
		if (cache != null)
			cache.setProgress(uri,progress);
	}

	@Override
	public final void setItem(String uri, int progress, CacheState state)
	{
		if (cache != null)
			cache.setItem(uri,progress,state);
	}

	@Override
	public final void setStatus(String uri, CacheState state)
	{
		if (cache != null)
			cache.setStatus(uri,state);
	}

	@Override
	public final void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final void setPath(String uri, String path)
	{
		if (cache != null)
			cache.setPath(uri,path);
	}

	@Override
	public final void setDownloaded(String uri, boolean isDownloaded)
	{
		if (cache != null)
			cache.setDownloaded(uri,isDownloaded);
	}

	@Override
	public final boolean isCached(String uri)
	{
		return (cache != null) ? cache.isCached(uri) : false;
	}

	@Override
	public final CacheState getStatus(String uri)
	{
		return (cache != null) ? cache.getStatus(uri) : CacheState.NONE;
	}

	@Override
	public final String getFilePath(String uri)
	{
		return (cache != null) ? cache.getFilePath(uri) : "";
	}

	@Override
	public final String getLocalName(String uri)
	{
		return (cache != null) ? cache.getLocalName(uri) : "";
	}

	@Override
	public final String generatePath(String localName)
	{
		return (cache != null) ? cache.generatePath(localName) : "";
	}
	
	/**
	 * Needs a non-empty name, a live map and no save already running for that name. The whole map
	 * travels to AudioCacheSaver as a Parcelable extra.
	 */
	private void startSave(String fileName)
	{
		if (fileName != null && fileName.length() != 0 && cache != null && !fileName.equals(savingFileName))
		{
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			saveIntent.putExtra("com.velrovan.nikitalagurohani.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			saveIntent.putExtra("com.velrovan.nikitalagurohani.extra.FILENAME", fileName);
			saving = true;
			savingFileName = fileName;
			startService(saveIntent);	
		}
	}
	
	/**
	 * Uses the same guard as startSave, checked against loadingFileName. If the file being loaded
	 * is the queued one, the queue is cleared so the saver receiver does not load it a second
	 * time.
	 */
	final void startLoad(String fileName)
	{
		if (fileName != null && fileName.length() != 0 && cache != null && !fileName.equals(loadingFileName))
		{
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.velrovan.nikitalagurohani.extra.FILENAME", fileName);
			loading = true;
			loadingFileName = fileName;
			startService(loadIntent);
			
			// Example: after queueFile("b") with "a" current, pendingFileName is "b"; once "a" is
			// saved, startLoad("b") runs and resets it to "".
			if (fileName.equals(pendingFileName))
				pendingFileName = "";
		}
	}
	
	/**
	 * With no file loaded, "x" is loaded at once. With "a" current, queueFile("b") saves "a" and
	 * leaves "b" pending for the saver receiver. queueFile("a") only clears any queued switch. An
	 * empty name does nothing.
	 */
	public final void queueFile(String fileName)
	{
		if (fileName.length() > 0)
		{
			// if current file not set, then don't save -- load!!!
			if (currentFileName == null || currentFileName.length() == 0) {
				startLoad(fileName);
				return;
			}
			
			// if filename is different than current, then do...
			if (!fileName.equals(currentFileName))
		    {
				pendingFileName = fileName;
		        startSave(currentFileName); // ...save current
		    }
		    else
		    {
		    	pendingFileName = "";
		    }
		}
	}
	
	/**
	 * Only an entry in DOWNLOADING state sends the downloader a CANCEL intent. Other states, or a
	 * null, empty or unknown URI, do nothing.
	 */
	public final void cancelDownload(String uri)
	{
		if (cache != null && uri != null && uri.length() > 0)
		{
			final CacheState status = cache.getStatus(uri);
			
			if (status == CacheState.QUEUED)
			{
				// queued downloads are not cancelled
			}
			else if (status == CacheState.DOWNLOADING)
			{
				Intent cancelIntent = new Intent("com.velrovan.nikitalagurohani.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.velrovan.nikitalagurohani.extra.FROM_URI", uri);
				startService(cancelIntent);
			}
		}
	}
	
	/**
	 * Returns true when a usable cached copy exists or a download has been started. It returns
	 * false for a null or empty URI, after onDestroy, or when CachePrefs.canDownload() refuses.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay)
	{
		if (cache != null && uri != null && uri.length() > 0)
		{
			// With overwrite set, the cache check is skipped. A cached entry whose file no longer
			// exists falls through to a new download.
			if (!overwrite && cache.isCached(uri)) {
				final String path = cache.getFilePath(uri);
	    		if ((new File(path)).exists()) {
					cache.setStatus(uri,CacheState.READY);
					
					Intent intent = new Intent();
					// Reports the existing path so receivers can use it at once, passing autoplay
					// along.
					intent.setAction("com.velrovan.nikitalagurohani.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.velrovan.nikitalagurohani.extra.FROM_URI",uri);
					intent.putExtra("com.velrovan.nikitalagurohani.extra.TO_PATH",path);
					intent.putExtra("com.velrovan.nikitalagurohani.extra.AUTOPLAY",autoplay);
					sendBroadcast(intent);
					return true;
	    		}
			}

			if (CachePrefs.canDownload()) {
				// The entry is marked QUEUED before the downloader starts. The downloader receiver
				// later moves it to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
				cache.setStatus(uri, CacheState.QUEUED);
				(new File(cache.getCacheDirectory())).mkdirs();
				// The local path is derived from the URI and stored on the entry, and the
				// downloader is given the value read back with getFilePath.
				String path = cache.generatePath(uri);
				cache.setPath(uri,path);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.velrovan.nikitalagurohani.extra.FROM_URI", uri);
				downloadIntent.putExtra("com.velrovan.nikitalagurohani.extra.TO_PATH", cache.getFilePath(uri));
				downloadIntent.putExtra("com.velrovan.nikitalagurohani.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.velrovan.nikitalagurohani.extra.AUTOPLAY", autoplay);
				// The downloader is always told not to overwrite; the overwrite argument only
				// decides whether the cached copy is skipped above.
				downloadIntent.putExtra("com.velrovan.nikitalagurohani.extra.OVERWRITE", false);
				
				// Lists text/html as a MIME type the downloader must not accept for this audio
				// file.
				ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");
				downloadIntent.putStringArrayListExtra("com.velrovan.nikitalagurohani.extra.UNACCEPTABLE_MIME_TYPES",unacceptable);
				startService(downloadIntent);
				return true;
			}
		}
		
		return false;
	}
	
	public final boolean deleteCachedFile(final String uri)
	{
		// Returns false here and when downloads are disabled or the URI is not cached. Otherwise
		// it returns true, even when the deletion runs in the background and fails later; that
		// outcome is reported only by broadcast.
		if (cache == null || uri == null || uri.length() == 0) return false;
    	if (CachePrefs.canDownload() && cache.isCached(uri)) {
    		final String path = cache.getFilePath(uri);
    		if (path != null && path.length() > 0) {
        		// When the file exists, it is deleted by FileDeleteTask and the entry is updated
        		// in the callback. When the file is already missing, the entry is reset right away
        		// at the end of this branch.
        		if ((new File(path)).exists()) {
					(new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onDeleted(boolean success) {
							// The success branch builds a new intent, while the failure branch
							// fills this one in. Either way exactly one broadcast is sent.
							Intent intent = new Intent();
							if (success) {
								// After onDestroy there is no cache left to update.
								if (cache != null) {
									cache.setDownloaded(uri, false);
									// The entry stays in the map but is marked not downloaded and
									// READY, so a later download call fetches it again.
									cache.setStatus(uri, CacheState.READY);
								}
								
								intent = new Intent();
								intent.setAction("com.velrovan.nikitalagurohani.AudioCache.broadcast.DELETED");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.velrovan.nikitalagurohani.extra.FROM_URI",uri);
								intent.putExtra("com.velrovan.nikitalagurohani.extra.TO_PATH",path);
	    				} else {
	    					intent.setAction("com.velrovan.nikitalagurohani.AudioCache.broadcast.ERROR");
	    					intent.addCategory(Intent.CATEGORY_DEFAULT);
	    					// The message comes from a string resource formatted with the path;
	    					// the URI goes in the FILE extra.
	    					intent.putExtra("com.velrovan.nikitalagurohani.extra.ERROR_MESSAGE",getString(R.string.unable_to_delete_file, path));
	    					intent.putExtra("com.velrovan.nikitalagurohani.extra.FILE",uri);
						}
						sendBroadcast(intent);
					}})).execute(path);
	    			return true;
	    		}
	    		cache.setDownloaded(uri,false);
				cache.setStatus(uri,CacheState.READY);
    		}
    		// Also reached when the stored path is empty; the entry is then left unchanged.
    		return true;
    	}
    	return false;
    }
	
	final void broadcastStatus(String uri, CacheState state)
	{
		Intent intent = new Intent();
		intent.setAction("com.velrovan.nikitalagurohani.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state is sent as the enum constant's name, a string.
		intent.putExtra("com.velrovan.nikitalagurohani.extra.STATUS",state.name());
		intent.putExtra("com.velrovan.nikitalagurohani.extra.FILE",uri);
		sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.velrovan.nikitalagurohani.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velrovan.nikitalagurohani.extra.FILENAME",fileName);
		sendBroadcast(intent);
	}
	
	/**
	 * Sends ERROR with an empty FILE extra, for failures that come without a message.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.velrovan.nikitalagurohani.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velrovan.nikitalagurohani.extra.FILE","");
		sendBroadcast(intent);
	}
	
	/**
	 * Turns downloader broadcasts into map updates and AudioCache broadcasts. Every branch ignores
	 * URIs that are null, empty or not in the map. The DOWNLOADING branch has no return, but the
	 * later checks cannot match the same action.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.velrovan.nikitalagurohani.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String uri = intent.getStringExtra("com.velrovan.nikitalagurohani.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
					final String toPath = intent.getStringExtra("com.velrovan.nikitalagurohani.extra.TO_PATH");
					cache.setStatus(uri, CacheState.DOWNLOADING);
					
					intent = new Intent();
					intent.setAction("com.velrovan.nikitalagurohani.AudioCache.broadcast.DOWNLOADING");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.velrovan.nikitalagurohani.extra.FROM_URI",uri);
					intent.putExtra("com.velrovan.nikitalagurohani.extra.TO_PATH",toPath);
					sendBroadcast(intent);
				}
			}
			
			if ("com.velrovan.nikitalagurohani.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String uri = intent.getStringExtra("com.velrovan.nikitalagurohani.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
					final String toPath = intent.getStringExtra("com.velrovan.nikitalagurohani.extra.TO_PATH");
					// Marks the entry as present on disk as well as setting its status, so
					// isCached and download can treat it as cached.
					cache.setDownloaded(uri, true);
					cache.setStatus(uri, CacheState.DOWNLOADED);
					
					final boolean autoplay = intent.getBooleanExtra("com.velrovan.nikitalagurohani.extra.AUTOPLAY",false);
					
					intent = new Intent();
					intent.setAction("com.velrovan.nikitalagurohani.AudioCache.broadcast.DOWNLOADED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.velrovan.nikitalagurohani.extra.FROM_URI",uri);
					intent.putExtra("com.velrovan.nikitalagurohani.extra.TO_PATH",toPath);
					intent.putExtra("com.velrovan.nikitalagurohani.extra.AUTOPLAY",autoplay);
					sendBroadcast(intent);
				}
				return;
			}
			
			if ("com.velrovan.nikitalagurohani.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("com.velrovan.nikitalagurohani.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
					// A cancelled download only changes the status; the map listener broadcasts
					// that change.
					cache.setStatus(uri, CacheState.CANCELLED);
				}
				return;
			}
			
			if ("com.velrovan.nikitalagurohani.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("com.velrovan.nikitalagurohani.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
					cache.setStatus(uri, CacheState.ERROR);
					
					final String errorMessage = intent.getStringExtra("com.velrovan.nikitalagurohani.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						
						intent = new Intent();
						intent.setAction("com.velrovan.nikitalagurohani.AudioCache.broadcast.ERROR");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// The downloader's message is sent in the FILE extra; when there is none,
						// broadcastError sends the empty version.
						intent.putExtra("com.velrovan.nikitalagurohani.extra.FILE",errorMessage);
						sendBroadcast(intent);
						
					} else broadcastError();
				}
				return;
			}
		}
		
	}

	/**
	 * Handles results of the save started by startSave, ignoring any whose file name differs from
	 * savingFileName. All three outcomes (saved, cancelled, failed) clear the save state and then
	 * load pendingFileName, so a queued switch goes ahead even if the save failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.velrovan.nikitalagurohani.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.velrovan.nikitalagurohani.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					intent = new Intent();
					intent.setAction("com.velrovan.nikitalagurohani.AudioCache.broadcast.SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.velrovan.nikitalagurohani.extra.FILENAME",fileName);
					sendBroadcast(intent);
					
					saving = false;
					savingFileName = "";
					
					// The save state is cleared before the pending load starts; startLoad only
					// checks loadingFileName.
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoad(pendingFileName);
						pendingFileName = "";
					}
				}
				return;
			}
			
			if ("com.velrovan.nikitalagurohani.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.velrovan.nikitalagurohani.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);
					saving = false;
					savingFileName = "";
					
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoad(pendingFileName);
						pendingFileName = "";
					}
				}
				return;
			}
			
			if ("com.velrovan.nikitalagurohani.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.velrovan.nikitalagurohani.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastError();
					saving = false;
					savingFileName = "";
					
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoad(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles results of the load started by startLoad, ignoring any whose file name differs from
	 * loadingFileName. Only LOADED changes cache and currentFileName; a cancelled or failed load
	 * leaves the previous map in place.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.velrovan.nikitalagurohani.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.velrovan.nikitalagurohani.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName))
				{
					// The loaded file becomes current, so the next queueFile call saves it before
					// switching.
					currentFileName = fileName;
					
					// The whole map is replaced by the one carried in the broadcast; entries from
					// the previous map are not merged in.
					cache = (AudioCacheMap)intent.getParcelableExtra("com.velrovan.nikitalagurohani.extra.AUDIO_CACHE");
					
					if (fileName.equals(pendingFileName))
						pendingFileName = "";
					
					// The new map gets the same forwarding listener as in setupCache, or its
					// status changes would never be broadcast.
					cache.setListener(new CacheListener() {
						@Override
						public final void onStatusChanged(String uri, CacheState state)
						{
							broadcastStatus(uri, state);
							if (listener != null)
								listener.onStatusChanged(uri, state);
						}
					});
					
					intent = new Intent();
					intent.setAction("com.velrovan.nikitalagurohani.AudioCache.broadcast.LOADED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.velrovan.nikitalagurohani.extra.FILENAME",fileName);
					sendBroadcast(intent);
					
					// The load state is cleared last, after the LOADED broadcast has been sent.
					loading = false;
					loadingFileName = "";
				}
				return;
			}
			
			if ("com.velrovan.nikitalagurohani.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.velrovan.nikitalagurohani.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName))
				{
					// The cancel is reported under the file name that was being loaded.
					broadcastCancelled(fileName);
					loading = false;
					loadingFileName = "";
				}
				return;
			}
			
			if ("com.velrovan.nikitalagurohani.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.velrovan.nikitalagurohani.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}

}
