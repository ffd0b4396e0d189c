/*
 * Moves the owner's browser to the folder at the tapped index of the path dialog, where index 0 is
 * the root.
 */
package com.selledor.commondisk;

import android.content.DialogInterface;

class PathSelectListener implements DialogInterface.OnClickListener {

	final DiskFileFragment owner;

	PathSelectListener(DiskFileFragment fragment) {

		owner = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int selectedIndex) {

		owner.navigateTo(selectedIndex);
	}
}
