/*
 * Sends a rename only when the typed text differs from the old name; the request carries the text
 * as typed, while the owner's pending name is stored trimmed.
 */
package com.selledor.commondisk;

import com.selledor.commondisk.util.InputCallback;

class RenameInputListener implements InputCallback {

	final RenameMenuListener owner;
	private final String oldName;
	private final String fileId;

	RenameInputListener(RenameMenuListener owner, String oldName, String fileId) {

		this.owner = owner;
		this.oldName = oldName;
		this.fileId = fileId;
	}

	@Override
	public void onInput(String text) {
		if (!oldName.equals(text)) {
			owner.owner.fileLoader.rename(fileId, text);
			owner.owner.currentName = text.trim();
		}
	}
}
