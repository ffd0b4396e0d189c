package com.selledor.commondisk.net;

import android.os.AsyncTask;

/**
 * The app's AsyncTask: subclasses override doInBackground, onPostExecute and onProgressUpdate.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
