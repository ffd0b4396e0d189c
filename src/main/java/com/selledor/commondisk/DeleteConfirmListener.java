/*
 * Handles the delete confirmation by asking the owning fragment's loader to delete the given ids
 * from its current folder, whichever button reports here.
 */
package com.selledor.commondisk;

import android.content.DialogInterface;

import java.util.List;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

	final DiskFileFragment owner;
	private final List selectedIds;

	DeleteConfirmListener(DiskFileFragment fragment, List ids) {
		owner = fragment;
		selectedIds = ids;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		owner.fileLoader.deleteFiles(owner.currentFileId, selectedIds);
	}
}
