/*
 * Handles each start on one worker thread through IntentService. onStartCommand flags a cancel on
 * the main thread, and onHandleIntent downloads the file and reports through broadcasts built by
 * newBroadcast. The two volatile fields are the only state shared between those threads.
 * downloadingUri names the address in progress, and cancelled stops the copy loop between reads.
 */
package com.velrovan.nikitalagurohani;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one address (extra FROM_URI) to a file (extra TO_PATH) per start, one after another,
 * and broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). The body
 * goes to a ".part" file first and takes the real name only when complete, so a file at TO_PATH
 * is always whole: without OVERWRITE it is taken as already downloaded. A response whose type is
 * in UNACCEPTABLE_MIME_TYPES is refused. The CANCEL action for the address being downloaded stops
 * that download.
 */
public class FileDownloader extends IntentService
{
	/**
	 * Set only while a download runs, so a cancel for any other address, or one arriving between
	 * downloads, is ignored.
	 */
	private volatile String downloadingUri;
	/**
	 * Written by the main thread and read by the worker; volatile makes the change visible to the
	 * copy loop.
	 */
	private volatile boolean cancelled;
	
	public FileDownloader()
	{
		super("FileDownloader");
	}
	
	/**
	 * A cancel is noted here, on the main thread, because the worker is busy with the download it
	 * stops. It is still queued so that the service stops once all starts are handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ("com.velrovan.nikitalagurohani.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			String uri = intent.getStringExtra("com.velrovan.nikitalagurohani.extra.FROM_URI");
			if (uri != null && uri.equals(downloadingUri))
				cancelled = true;
		}
		// Every intent, cancels included, goes on to the worker queue; a cancel that reaches
		// onHandleIntent just returns.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ("com.velrovan.nikitalagurohani.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		
		final String uri = intent.getStringExtra("com.velrovan.nikitalagurohani.extra.FROM_URI");
		final String toPath = intent.getStringExtra("com.velrovan.nikitalagurohani.extra.TO_PATH");
		final boolean autoplay = intent.getBooleanExtra("com.velrovan.nikitalagurohani.extra.AUTOPLAY", false);
		final File target = new File(toPath);
		
		// Skips the network when the target exists and no overwrite was asked for. It still
		// broadcasts DOWNLOADED, so listeners proceed as they would after a fresh download.
		if (!intent.getBooleanExtra("com.velrovan.nikitalagurohani.extra.OVERWRITE", false) && target.exists())
		{
			broadcastDownloaded(uri, toPath, autoplay);
			return;
		}
		
		// Clears a flag left by a cancel that came too late to stop the previous download, before
		// this address is published for cancels.
		cancelled = false;
		downloadingUri = uri;
		Intent downloading = newBroadcast("DOWNLOADING", uri);
		downloading.putExtra("com.velrovan.nikitalagurohani.extra.TO_PATH", toPath);
		sendBroadcast(downloading);
		
		// Writing to the .part file keeps TO_PATH absent until the whole body has arrived; the
		// rename below is the single step that makes it appear.
		final File part = new File(toPath + ".part");
		try
		{
			URLConnection connection = new URL(uri).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra("com.velrovan.nikitalagurohani.extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			
			if (connection instanceof HttpURLConnection)
			{
				int code = ((HttpURLConnection)connection).getResponseCode();
				// Any status other than 200, such as 404, is reported as an error before any file
				// is created.
				if (code != HttpURLConnection.HTTP_OK)
				{
					broadcastError(uri, "HTTP " + code + " for " + uri);
					return;
				}
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.velrovan.nikitalagurohani.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg". List
			// entries must therefore be lower case and carry no parameters.
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
			{
				broadcastError(uri, "Unacceptable content type " + type + " for " + uri);
				return;
			}
			
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				// cancelled is checked before each read, so a cancel takes effect within one
				// 8192-byte buffer, or once a blocking read returns or times out.
				while (!cancelled && (count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
			}
			finally
			{
				out.close();
				in.close();
			}
			
			// A cancel that arrives after the last read still discards the finished copy.
			if (cancelled)
			{
				part.delete();
				sendBroadcast(newBroadcast("CANCELLED", uri));
			}
			else if (part.renameTo(target))
				broadcastDownloaded(uri, toPath, autoplay);
			else
			{
				part.delete();
				broadcastError(uri, "Unable to write " + toPath);
			}
		}
		catch (IOException e)
		{
			// This also catches the 30-second connect and read timeouts set above; the partial
			// file is removed so no .part file is left behind.
			part.delete();
			broadcastError(uri, e.toString());
		}
		finally
		{
			// Cleared on every exit path, early returns included, so later cancels for this
			// address are ignored.
			downloadingUri = null;
		}
	}
	
	/**
	 * The action is the broadcast prefix plus the result name, such as "...broadcast.ERROR". Every
	 * broadcast carries FROM_URI so receivers can match it to their entry.
	 */
	private Intent newBroadcast(String result, String uri)
	{
		Intent intent = new Intent("com.velrovan.nikitalagurohani.FileDownloader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velrovan.nikitalagurohani.extra.FROM_URI", uri);
		return intent;
	}
	
	private void broadcastDownloaded(String uri, String toPath, boolean autoplay)
	{
		Intent intent = newBroadcast("DOWNLOADED", uri);
		intent.putExtra("com.velrovan.nikitalagurohani.extra.TO_PATH", toPath);
		intent.putExtra("com.velrovan.nikitalagurohani.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}
	
	private void broadcastError(String uri, String message)
	{
		Intent intent = newBroadcast("ERROR", uri);
		intent.putExtra("com.velrovan.nikitalagurohani.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}
}
