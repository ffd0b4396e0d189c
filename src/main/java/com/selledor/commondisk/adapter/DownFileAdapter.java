/*
 * Lists download entries held as Intents, showing only each one's "title" extra. Rows are
 * recycled: a row is inflated once, its text view kept in a holder stored as the view's tag, and
 * later positions only rebind the text.
 */
package com.selledor.commondisk.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selledor.commondiskpj.R;

import java.util.List;

public class DownFileAdapter extends BaseAdapter {
	private List items;
	
	public DownFileAdapter(List items) {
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
	 * Position serves as the id, so ids shift whenever the list changes.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DownFileViewHolder holder;
		// A null convertView means no row is free for reuse, so one is inflated and given the
		// holder that the else branch reads back.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_downfilelist, null);
			holder = new DownFileViewHolder();
			
			holder.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else {
			holder = (DownFileViewHolder) convertView.getTag();
		}

		Intent intent = getItemAt(position);
		holder.title.setText(intent.getStringExtra("title"));
		return convertView;
	}
	
}
