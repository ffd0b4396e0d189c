/*
 * Shows a list of file entries, each an Intent whose extras hold the name, modification time, type
 * and selection state. The adapter keeps the caller's list itself rather than a copy, so selection
 * written into the extras is seen by whoever owns that list. Every bulk selection change ends in
 * notifyDataSetChanged, which refreshes the view and then calls the optional listener.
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

import com.selledor.commondisk.util.FileIcons;
import com.selledor.commondiskpj.R;

import java.util.List;

public class DiskListAdapter extends BaseAdapter {
	/**
	 * Raw list that must hold only Intents; getItemAt casts each element and would throw on
	 * anything else.
	 */
	private List items;
	/**
	 * Optional; while null, notifyDataSetChanged only refreshes the view.
	 */
	private DataChangeListener listener;
	
	public DiskListAdapter(List items) {
		this.items = items;
	}
	
	public Intent getItemAt(int location) {
		return (Intent) items.get(location);
	}
	
	/**
	 * Unlike selectAll, this also clears system items, so no item stays highlighted.
	 */
	public void clearSelection() {
		for(int i =0; i< items.size(); i++) {
			getItemAt(i).putExtra("selState", false);
		}
		notifyDataSetChanged();
	}
	
	public void setListener(DataChangeListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Marks each item selected except those whose "isSystem" extra is true; those keep their
	 * current state.
	 */
	public void selectAll() {
		for(int i =0; i< items.size(); i++) {
			if(!getItemAt(i).getBooleanExtra("isSystem", false)) {
				getItemAt(i).putExtra("selState", true);
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Flips each non-system item: states true, false, false become false, true, true, while system
	 * items keep theirs.
	 */
	public void toggleSelection() {
		for(int i =0; i< items.size(); i++) {
			if(!getItemAt(i).getBooleanExtra("isSystem", false)) {
				boolean selected = getItemAt(i).getBooleanExtra("selState", false);
				getItemAt(i).putExtra("selState", !selected);
			}
		}
		notifyDataSetChanged();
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
	 * The position doubles as the id, so an item's id changes whenever the list is reordered or
	 * shortened.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DiskViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_disk, null);
			holder = new DiskViewHolder();
			
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
			holder.pic = (ImageView) convertView.findViewById(R.id.pic);
			
			convertView.setTag(holder);
		} else {
			holder = (DiskViewHolder) convertView.getTag();
		}

		Intent intent = getItemAt(position);
		
		holder.title.setText(intent.getStringExtra("name"));
		holder.subtitle.setText(intent.getStringExtra("modTime"));
		String ftype = intent.getStringExtra("type");
		intent.getIntExtra("pic", 0);

		int res;
		// The item must carry a "type" extra, since equals is called on it; "folder" gets the
		// directory icon and any other type is looked up from the file name.
		if(ftype.equals("folder")) {
			res = R.drawable.ic_directory;
		} else {
			res = FileIcons.getFileIcon(intent.getStringExtra("name"));
		}
		
		holder.pic.setImageResource(res);
		// Writes the chosen icon back into the item, so after the row is first shown its "pic"
		// extra holds a resource id.
		intent.putExtra("pic", res);
		
		boolean selState = intent.getBooleanExtra("selState", false);
		if(selState) {
			convertView.setBackgroundColor(Color.parseColor("#b294b8"));
		} else {
			// Both branches set the background, so a recycled row never keeps another item's
			// highlight.
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		return convertView;
	}

	/**
	 * Runs after each selection method as well as any outside call, so the listener hears of a
	 * change only after the list view has been told.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if(this.listener != null){
			listener.onDataChanged();
		}
	}
}
