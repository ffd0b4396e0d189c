/*
 * Fills a list of tiles, each an Intent giving a title and an icon resource id. Every tile's
 * height is set from the screen width held by the ACommonDisk singleton, which therefore must be
 * set before any row is drawn. Row views are recycled through a holder stored as the view's tag.
 */
package com.selledor.commondisk.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selledor.commondisk.ACommonDisk;
import com.selledor.commondiskpj.R;

import java.util.List;

public class HomeAdapter extends BaseAdapter {
	private List items;
	
	public HomeAdapter(List items) {
		this.items = items;
	}
	
	public Intent getItemAt(int location) {
		return (Intent) items.get(location);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HomeViewHolder holder;
		if (convertView == null) {
			// Inflating against the parent without attaching gives the row layout params from the
			// parent, which the height change below relies on.
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_home, parent, false);
			holder = new HomeViewHolder();
			
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.pic = (ImageView) convertView.findViewById(R.id.pic);
			
			convertView.setTag(holder);
		} else {
			holder = (HomeViewHolder) convertView.getTag();
		}

		Intent intent = getItemAt(position);
		holder.title.setText(intent.getStringExtra("title"));
		
		int res = intent.getIntExtra("pic", 0);
		// A missing, zero or negative "pic" falls back to the launcher icon.
		if(res <= 0) {
			res = R.drawable.ic_launcher;
		}
		holder.pic.setImageResource(res);
		int screenWidth = ACommonDisk.instance.getScreenWidth();
		// Each row is one third of the screen width tall: 1080 gives 360, and integer division
		// drops the remainder, so 1000 gives 333.
		convertView.getLayoutParams().height = screenWidth / 3;
		return convertView;
	}
	
}
