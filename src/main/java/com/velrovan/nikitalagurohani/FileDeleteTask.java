/*
 * An AsyncTask that deletes the first path given to execute() in the background. It passes
 * File.delete()'s result to the callback on the main thread.
 */
package com.velrovan.nikitalagurohani;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	/**
	 * Told the outcome of the delete.
	 */
	public interface DeleteCallback
	{
		void onDeleted(boolean success);
	}
	
	private final DeleteCallback callback;
	
	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used; any further paths are ignored.
		return new File(paths[0]).delete();
	}
	
	@Override
	protected void onPostExecute(Boolean success)
	{
		callback.onDeleted(success);
	}
}
