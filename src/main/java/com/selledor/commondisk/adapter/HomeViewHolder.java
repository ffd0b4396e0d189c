/*
 * Caches a home tile's title and icon views for reuse.
 */
package com.selledor.commondisk.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class HomeViewHolder {
	public TextView title;
	public ImageView pic;
}
