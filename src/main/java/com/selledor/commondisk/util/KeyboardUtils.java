/*
 * Shows or hides the soft keyboard for a view through the system InputMethodManager, as chosen by
 * the hide flag.
 */
package com.selledor.commondisk.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {
	public static void toggleSoftInput(Context context, View view, boolean hide) {
		InputMethodManager m = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (hide) {
			// Hiding needs the view's window token, so the view must be attached to a window.
			m.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} else {
			m.showSoftInput(view, 0);
		}
	}

}
