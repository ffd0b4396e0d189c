/*
 * Lists file entries stored as Intents, showing name, modification time, an icon and a selection
 * highlight. Unlike DiskListAdapter it does not choose icons: it shows whatever resource id the
 * "pic" extra already carries. Selection is only read here, from the "selState" extra; nothing in
 * this class changes it.
 */
package com.selledor.commondisk.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selledor.commondiskpj.R;

import java.util.List;

public class FileAdapter extends BaseAdapter {
	/**
	 * Kept as given rather than copied, so changes to the caller's list appear once
	 * notifyDataSetChanged is called.
	 */
	private List items;
	
	public FileAdapter(List items) {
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

	/**
	 * The position doubles as the id, so ids are not stable across list changes.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FileViewHolder holder;
		// Without a recycled row, one is inflated and tagged with its holder; otherwise the tag is
		// reused and no lookups repeat.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_file, null);
			holder = new FileViewHolder();
			
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
			holder.pic = (ImageView) convertView.findViewById(R.id.pic);
			
			convertView.setTag(holder);
		} else {
			holder = (FileViewHolder) convertView.getTag();
		}

		Intent intent = getItemAt(position);
		holder.title.setText(intent.getStringExtra("name"));
		holder.subtitle.setText(intent.getStringExtra("modTime"));

		// A missing "pic" extra yields 0, used as is, unlike HomeAdapter, which swaps values at or
		// below 0 for a default icon.
		holder.pic.setImageResource(intent.getIntExtra("pic", 0));
		
		// Both branches set the background, so a recycled row never keeps another item's
		// highlight.
		boolean selState = intent.getBooleanExtra("selState", false);
		if(selState) {
			convertView.setBackgroundColor(Color.parseColor("#b294b8"));
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		return convertView;
	}
	
}
