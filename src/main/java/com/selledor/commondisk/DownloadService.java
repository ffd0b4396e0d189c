/*
 * Unbindable service that starts a DownloadTask, with itself as context, for each non-null start
 * intent. It passes the task the URL, size and file name taken from the extras.
 */
package com.selledor.commondisk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class DownloadService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("DownloadService", "--->onBind");
        return null;
    }

    @Override
    public void onCreate() {
        Log.d("DownloadService", "--->onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d("DownloadService", "--->onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("DownloadService", "--->onStartCommand");
        // The system can pass a null intent when it restarts the service; then nothing starts.
        // Both branches return the superclass's start mode.
        if (intent != null) {
            String url = intent.getStringExtra("downUrl");
            intent.getStringExtra("cookieType");
            String fileName = intent.getStringExtra("name");
            String size = intent.getStringExtra("size");
            DownloadTask downloadTask = new DownloadTask(this);
            // The array order is url, size, name, which differs from the order the extras are
            // read.
            downloadTask.execute(new String[]{url, size, fileName});
            return super.onStartCommand(intent, flags, startId);
        } else {
            return super.onStartCommand(intent, flags, startId);
        }
    }

}
