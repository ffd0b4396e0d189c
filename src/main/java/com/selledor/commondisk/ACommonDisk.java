/*
 * Keeps a static reference to the running Application and caches the default display's pixel width
 * and height when the process starts, so that other code can size views without a Context, as
 * UploadFragment does for its preview.
 */
package com.selledor.commondisk;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ACommonDisk extends Application {

    public static ACommonDisk instance;

    private int screenWidth;
    private int screenHeight;

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Only the first onCreate sets instance, so any later call keeps the earlier reference.
        if (instance == null) {
            instance = this;
        }
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        //保存当前屏幕宽高
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

}
