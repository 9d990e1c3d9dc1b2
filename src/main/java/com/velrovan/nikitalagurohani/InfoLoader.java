package com.velrovan.nikitalagurohani;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's info in the background. The audio screens keep the
 * running one as their pending task, so cancelling the progress dialog can cancel it.
 */
abstract class InfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
