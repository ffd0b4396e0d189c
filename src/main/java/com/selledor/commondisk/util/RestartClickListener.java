/*
 * Handles the crash dialog's button: it starts MainActivity from the crash handler's activity with
 * a killApp extra set to true, then terminates the process.
 */
package com.selledor.commondisk.util;

import android.content.DialogInterface;
import android.content.Intent;

import com.selledor.commondisk.MainActivity;

class RestartClickListener implements DialogInterface.OnClickListener {
    final CrashDialogThread dialogThread;

    RestartClickListener(CrashDialogThread dialogThread) {
        this.dialogThread = dialogThread;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(dialogThread.crashHandler.activity, MainActivity.class);
        intent.putExtra("killApp", true);
        dialogThread.crashHandler.activity.startActivity(intent);
        // Ends the whole process right after the start request has been sent.
        System.exit(0);
    }
}
