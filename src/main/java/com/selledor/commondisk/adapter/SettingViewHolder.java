/*
 * Holds the title view of a settings row for reuse.
 */
package com.selledor.commondisk.adapter;

import android.widget.TextView;

class SettingViewHolder {
	public TextView title;
}
