/*
 * Caches a file row's title, subtitle and icon views for reuse.
 */
package com.selledor.commondisk.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class FileViewHolder {
	public TextView title;
	public TextView subtitle;
	public ImageView pic;
}
