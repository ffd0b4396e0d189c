/*
 * Handles the confirm button of the edit dialog built by DialogUtils: it reads and trims the
 * EditText text, then either warns with a toast or hands the text to the callback.
 */
package com.selledor.commondisk.util;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

class InputConfirmListener implements DialogInterface.OnClickListener {
    private final EditText input;
    private final InputCallback callback;
    private final Context context;

    InputConfirmListener(EditText input, InputCallback callback, Context context) {
        this.input = input;
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Trimming makes input of only spaces count as empty.
        String inputStr = input.getText().toString().trim();
        // Only non-empty input reaches the callback and dismisses the dialog; empty input shows a
        // toast instead.
        if (inputStr.equals("")) {
            Toast.makeText(context, "不能为空", Toast.LENGTH_SHORT).show();
        } else {
            // A null callback is allowed; the dialog is still dismissed.
            if (callback != null) {
                callback.onInput(inputStr);
            }
            dialog.dismiss();
        }
    }
}
