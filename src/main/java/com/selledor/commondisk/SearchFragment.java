/*
 * Shows a two-row settings list. Each row clears part of the saved preferences through PrefsUtil
 * and confirms with a toast. The order in which initViews adds the rows must match the case
 * numbers in onItemClick.
 */
package com.selledor.commondisk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selledor.commondisk.adapter.SettingAdapter;
import com.selledor.commondisk.util.PrefsUtil;
import com.selledor.commondiskpj.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings page, opened by pulling down on the home grid. Row 0 clears the saved accounts, row 1
 * the other saved state.
 */
public class SearchFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {

	private ListView listView;
	private List items;
	private SettingAdapter adapter;

	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);

		inflateContent(R.layout.fragment_downfilelist);
		((TextView) findView(R.id.title)).setText("设置");
		listView = (ListView) findView(R.id.list);
		items = new ArrayList();
		items.add(new Intent().putExtra("title", "清除已保存的账号"));
		items.add(new Intent().putExtra("title", "清除登录状态"));
		adapter = new SettingAdapter(items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Positions follow the order the rows were added in initViews; any other position does
		// nothing.
		switch (position) {
		case 0:
			PrefsUtil.clearLoginInfo();
			showToast("已清除保存的账号");
			break;
		case 1:
			PrefsUtil.clearPrefsExceptLogin();
			showToast("已清除登录状态");
			break;
		}
	}
}
