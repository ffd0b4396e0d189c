/*
 * Builds the app's standard AlertDialogs (confirm, message, list and text input) and keeps one
 * shared ProgressDialog in a static field, so that showProgress and dismissProgress pair up across
 * callers.
 */
package com.selledor.commondisk.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

public class DialogUtils {
	private static ProgressDialog progressDialog;

	public static void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Clearing the field lets the next showProgress build a fresh dialog with that call's
			// context.
			progressDialog = null;
		}
	}

	public static void showProgress(Context context, String msg) {
		// While a progress dialog is showing, further calls do nothing, and their new message is
		// dropped until dismissProgress clears the field.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(msg);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	}

	public static void showConfirmDialog(Context context, String msg, DialogInterface.OnClickListener listener) {
		// A null negative listener means "取消" only closes the dialog.
		new AlertDialog.Builder(context).setTitle("提示").setMessage(msg).setNegativeButton("取消", null)
				.setPositiveButton("确定", listener).create().show();

	}

	public static void showInputDialog(Context context, String title, InputCallback callback) {
		// The input dialog is the edit dialog started with empty text.
		showEditDialog(context, title, "", callback);
	}

	public static void showMessageDialog(Context context, String title, String msg) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton("确定", null).create().show();
	}

	public static void showEditDialog(Context context, String title, String text, InputCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		EditText editText = new EditText(context);
		editText.setText(text);
		editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		builder.setView(editText).setTitle(title).setNegativeButton("取消", null)
				.setPositiveButton("确定", new InputConfirmListener(editText, callback, context)).create().show();
	}

	public static void showListDialog(Context context, String[] items, DialogInterface.OnClickListener listener) {
		// Tapping an item calls the listener with that item's index and closes the dialog.
		new AlertDialog.Builder(context).setItems(items, listener).create().show();
	}
}
