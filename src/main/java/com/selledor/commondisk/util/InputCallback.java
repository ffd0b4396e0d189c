/*
 * Receives the trimmed, non-empty text that InputConfirmListener accepts from an input dialog.
 */
package com.selledor.commondisk.util;

public interface InputCallback {

    public void onInput(String txt);
}
