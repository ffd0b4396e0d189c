/*
 * Sends a create-folder request for the typed name in the owner's current folder, and records the
 * name for the result to use.
 */
package com.selledor.commondisk;

import com.selledor.commondisk.util.InputCallback;

class NewFolderInputListener implements InputCallback {

	final DiskFileFragment owner;

	NewFolderInputListener(DiskFileFragment fragment) {

		owner = fragment;
	}

	@Override
	public void onInput(String text) {
		owner.fileLoader.createDirectory(owner.currentFileId, text);
		owner.currentName = text;
	}

}
