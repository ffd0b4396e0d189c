/*
 * When the confirm dialog is clicked, runs the owner's local delete as task 3 directly, without
 * any network request.
 */
package com.selledor.commondisk;

import android.content.DialogInterface;

class LocalDeleteListener implements DialogInterface.OnClickListener {

	final LocalFileFragment owner;

	LocalDeleteListener(LocalFileFragment fragment) {

		owner = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		owner.onTaskResult(3, "", "");
	}
}
