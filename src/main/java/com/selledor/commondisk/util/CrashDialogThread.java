/*
 * Shows the crash notice from a new thread: it prepares a Looper so the dialog can be built and
 * shown off the main thread, then loops so that thread keeps handling the dialog's events until
 * the button ends the process.
 */
package com.selledor.commondisk.util;

import android.app.AlertDialog;
import android.os.Looper;

class CrashDialogThread extends Thread {
    final CrashHandler crashHandler;

    CrashDialogThread(CrashHandler crashHandler) {
        this.crashHandler = crashHandler;
    }

    @Override
    public void run() {
        Looper.prepare();
        new AlertDialog.Builder(crashHandler.activity).setTitle("提示").setCancelable(false)
                .setMessage("程序出现了无法处理的错误，请退出！")
                .setNeutralButton("确定", new RestartClickListener(this)).create().show();
        Looper.loop();
    }
}
