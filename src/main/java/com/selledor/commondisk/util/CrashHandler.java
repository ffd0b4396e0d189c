/*
 * Catches uncaught exceptions for the whole process after init has stored an activity and
 * registered this singleton as the default handler. Each crash appends a dated entry to
 * log/error.txt in the cache and then shows the crash dialog on a separate thread.
 */
package com.selledor.commondisk.util;

import android.app.Activity;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance = new CrashHandler();
    Activity activity;

    private CrashHandler() {

    }

    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * 写入错误日志
     */
    private void writeErrorLog(String errorInfo) {
        String cachePath = CacheDirs.getCachePath(activity, "/log/error.txt");
        try {
            // FileWriter in append mode keeps earlier crash entries in the same file.
            BufferedWriter bw = new BufferedWriter(new FileWriter(cachePath, true));
            bw.append(errorInfo);
            bw.flush();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before any crash, because both uncaughtException and writeErrorLog use the activity
     * stored here.
     */
    public void init(Activity activity) {
        this.activity = activity;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        ex.printStackTrace();
        String dateStr = new Date().toLocaleString();
        String separator = "=============================================";
        String lineBreak = "\r\n";
        String infoFirstPart = separator + lineBreak + "/**" + activity.getClass() + "---" + dateStr + "**/" + lineBreak + ex.getLocalizedMessage() + lineBreak;
        String infoLastPart = separator + lineBreak;
        String toWrite = infoFirstPart + infoLastPart;
        writeErrorLog(toWrite);
        new CrashDialogThread(this).start();
    }
}
