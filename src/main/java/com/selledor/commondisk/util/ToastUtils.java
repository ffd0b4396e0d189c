/*
 * Shows messages through one shared Toast and treats a second call within 2000 ms of the last
 * shown toast as a request to close the calling activity.
 */
package com.selledor.commondisk.util;

import android.app.Activity;
import android.widget.Toast;

public class ToastUtils {
    public Toast toast;
    public long lastShowTime;
    private static ToastUtils instance;

    private ToastUtils(Activity activity) {
        // The application context is used so that the shared toast does not reference the first
        // activity.
        toast = Toast.makeText(activity.getApplicationContext(), "", Toast.LENGTH_SHORT);
    }

    public static void showToast(Activity activity, String toastStr) {
        if (instance == null) {
            instance = new ToastUtils(activity);
        }
        instance.toast.setText(toastStr);

        long timeDis = System.currentTimeMillis() - instance.lastShowTime;

        // lastShowTime starts at 0, so the first call shows the toast. After a toast at t=0, a
        // call at t=1500 cancels it and finishes the activity, while a call at t=2500 shows the
        // new text and restarts the window.
        if (timeDis > 2000) {
            instance.lastShowTime = System.currentTimeMillis();
            instance.toast.show();
        } else {
            instance.toast.cancel();
            activity.finish();
        }
    }

}
