/*
 * Handles the rename menu shown on a long press. Choice 0 opens an edit dialog prefilled with the
 * old name, whose input goes to RenameInputListener with the same id; any other choice does
 * nothing.
 */
package com.selledor.commondisk;

import android.content.DialogInterface;

import com.selledor.commondisk.util.DialogUtils;

class RenameMenuListener implements DialogInterface.OnClickListener {

	final DiskFileFragment owner;
	private final String oldName;
	private final String fileId;

	RenameMenuListener(DiskFileFragment fragment, String oldName, String fileId) {

		this.owner = fragment;
		this.oldName = oldName;
		this.fileId = fileId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case 0:
			DialogUtils.showEditDialog(owner.getContext(), "重命名", oldName,
					new RenameInputListener(this, oldName, fileId));
			break;
		}
	}

}
