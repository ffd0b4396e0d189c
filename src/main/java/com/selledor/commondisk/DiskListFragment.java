/*
 * Shows a fixed list of nine disk titles. Tapping one opens LocalFileFragment with that entry's
 * extras, so the title becomes both its screen title and the key for its per-user cache folder.
 */
package com.selledor.commondisk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selledor.commondisk.util.ClickUtils;
import com.selledor.commondisk.adapter.DownFileAdapter;
import com.selledor.commondiskpj.R;

import java.util.ArrayList;
import java.util.List;

public class DiskListFragment extends BaseFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView listView;
	private List items;
	private DownFileAdapter adapter;

	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);

		inflateContent(R.layout.fragment_downfilelist);
		listView = (ListView) findView(R.id.list);
		items = new ArrayList();
		adapter = new DownFileAdapter(items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// Each entry carries only a title extra, which LocalFileFragment reads for its heading and
		// its cache directory.
		items.add(new Intent().putExtra("title", "金山快盘"));
		items.add(new Intent().putExtra("title", "115网盘"));
		items.add(new Intent().putExtra("title", "淘云盘"));
		items.add(new Intent().putExtra("title", "华为网盘"));
		items.add(new Intent().putExtra("title", "百度云"));
		items.add(new Intent().putExtra("title", "360云盘"));
		items.add(new Intent().putExtra("title", "新浪微盘"));
		items.add(new Intent().putExtra("title", "腾讯微云"));
		items.add(new Intent().putExtra("title", "酷盘"));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		}
	}

	@Override
	public void onItemClick(AdapterView adapterView, View view, int i, long l) {
		// Repeated fast taps are dropped, so one tap opens one screen.
		if (ClickUtils.isFastClick())
			return;
		Intent intent = (Intent) items.get(i);
		startFragment(LocalFileFragment.class, intent.getExtras());
	}
}
