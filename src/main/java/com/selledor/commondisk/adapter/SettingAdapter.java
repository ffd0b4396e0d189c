/*
 * Lists settings entries held as Intents, showing each one's "title" extra. Row views are inflated
 * once and reused through a holder stored as the view's tag, so only the text is rebound per
 * position.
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

public class SettingAdapter extends BaseAdapter {
	private List items;

	public SettingAdapter(List items) {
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
		SettingViewHolder holder;
		// Without a recycled row a new one is inflated and tagged with its holder, which the else
		// branch later reads back.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_setting, null);
			holder = new SettingViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else {
			holder = (SettingViewHolder) convertView.getTag();
		}

		Intent intent = getItemAt(position);
		holder.title.setText(intent.getStringExtra("title"));
		return convertView;
	}

}
