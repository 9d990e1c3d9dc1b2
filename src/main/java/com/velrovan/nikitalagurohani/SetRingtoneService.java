/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the
 * track, its asset folder and the sound type from the extras. The outer addSound opens the track
 * and passes the stream on, and the inner addSound writes the copy and gets a media store row
 * through insertOrUpdate. The uri it returns becomes the system default for that type, and one
 * result broadcast in the default category reports the outcome.
 */
package com.velrovan.nikitalagurohani;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Background service that makes a playlist track the device's default ringtone, notification
 * sound or alarm sound. It copies the track into the shared storage's Ringtones, Notifications or
 * Alarms folder, records it in the media store as a sound of that kind, sets it as the default and
 * broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.velrovan.nikitalagurohani.SetRingtoneService.";
	
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// All extras use the PREFIX namespace; a missing AUDIO_ITEM leaves item null, which fails
		// in openTrack and is reported as ERROR.
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// The same int chooses the default to replace, the folder and the kind flags, so the three
		// always agree.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		
		String action = PREFIX + "RINGTONE_SET";
		try
		{
			// Everything thrown here, from opening the track to setting the default, is caught
			// below, so each request broadcasts exactly one result.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, addSound(item, folder, type));
		}
		catch (Exception e)
		{
			action = PREFIX + "ERROR";
		}
		
		Intent result = new Intent(action);
		// A receiver's filter must list the default category as well as the action to get this
		// broadcast.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}
	
	/*
	 * Open the track first, so a track that can't be read leaves nothing behind in the media store
	 */
	private Uri addSound(AudioItem item, String folder, int type) throws Exception
	{
		InputStream in = openTrack(item, folder);
		try
		{
			// The store entry takes only the last path part of item.uri as its file name, while
			// the title comes from item.title.
			return addSound(in, new File(item.uri).getName(), item.title, type);
		}
		finally
		{
			// Closed even when the copy or the store fails; copy closes the output stream itself.
			in.close();
		}
	}
	
	/*
	 * Copy the track into the shared storage folder of the sound type, record it in the media
	 * store and return its content uri. A row the store already holds for the same file is reused,
	 * so setting a track again leaves one entry.
	 */
	private Uri addSound(InputStream in, String name, String title, int type) throws Exception
	{
		String directory = getDirectory(type);
		ContentResolver resolver = getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, title);
		// The MIME type is guessed from the extension alone, so an unknown extension puts null in
		// the column.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		// Exactly one kind flag is true for the three known types; any other type sets none and
		// still goes to the Ringtones folder.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			// From Android 10 the media store owns shared storage: it makes the file, and the
			// track is written through the uri it returns.
			String relativePath = directory + "/";
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
			// Matching folder and display name means a second track with the same file name reuses
			// and overwrites the first one's row and data.
			Uri uri = insertOrUpdate(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
				MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
				new String[] { relativePath, name });
			// Mode "wt" truncates, so a longer old copy in a reused row leaves no tail past the
			// new data.
			copy(in, resolver.openOutputStream(uri, "wt"));
			return uri;
		}
		
		// Before Android 10 the app writes the file itself at its public path, and the store only
		// indexes it through the DATA column.
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// The result is ignored: if the folder can't be made, the FileOutputStream below throws
		// and the request ends in ERROR.
		dir.mkdirs();
		String path = new File(dir, name).getAbsolutePath();
		copy(in, new FileOutputStream(path));
		values.put(MediaStore.MediaColumns.DATA, path);
		// getContentUriForPath picks the audio table from the path, and matching DATA finds a row
		// an earlier run made for the same file.
		return insertOrUpdate(MediaStore.Audio.Media.getContentUriForPath(path), values,
			MediaStore.MediaColumns.DATA + "=?", new String[] { path });
	}
	
	private Uri insertOrUpdate(Uri contentUri, ContentValues values, String selection, String[] selectionArgs)
	{
		ContentResolver resolver = getContentResolver();
		// Only _ID is read; a null cursor falls through to an insert.
		Cursor cursor = resolver.query(contentUri, new String[] { MediaStore.MediaColumns._ID }, selection, selectionArgs, null);
		if (cursor != null)
		{
			try
			{
				// If several rows match, only the first is updated and returned.
				if (cursor.moveToFirst())
				{
					Uri uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
					// Rewrites title, MIME type and kind flags, so the row now reflects this
					// request's sound type.
					resolver.update(uri, values, null, null);
					return uri;
				}
			}
			finally
			{
				cursor.close();
			}
		}
		return resolver.insert(contentUri, values);
	}
	
	/*
	 * Shared storage folder for a RingtoneManager sound type
	 */
	private static String getDirectory(int type)
	{
		// For example TYPE_ALARM maps to the Alarms folder; TYPE_RINGTONE and any unknown type
		// both map to Ringtones.
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}
	
	/*
	 * The track's data: an asset under its playlist folder, or a file
	 */
	private InputStream openTrack(AudioItem item, String folder) throws Exception
	{
		// Asset paths are relative to the playlist folder, e.g. folder "pl" and uri "a.mp3" open
		// "pl/a.mp3"; otherwise item.uri is a file path.
		return item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new FileInputStream(item.uri);
	}
	
	private static void copy(InputStream in, OutputStream out) throws Exception
	{
		try
		{
			// Copies 8 KB at a time until read returns -1; the input stays open for the caller to
			// close.
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		}
		finally
		{
			// Closing in finally releases the output even when a read or write throws.
			out.close();
		}
	}
}
