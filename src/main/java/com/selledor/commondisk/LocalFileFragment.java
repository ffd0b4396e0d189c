/*
 * Lists files already saved on the device for one disk account and lets the user view or delete
 * them. It reuses the remote browser's layout with the folder, upload and path controls hidden.
 * The directory is a cache path built from the title argument and a hash of the stored username
 * for that title. All work runs synchronously through onTaskResult: task 1 rereads the directory,
 * and task 3 deletes the entries captured in selectedItems, so loadCurrent and the delete
 * confirmation both call it directly.
 */
package com.selledor.commondisk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selledor.commondisk.ui.PullToRefreshListView;
import com.selledor.commondisk.ui.PullToRefreshListener;
import com.selledor.commondisk.util.CacheDirs;
import com.selledor.commondisk.util.ClickUtils;
import com.selledor.commondisk.util.DialogUtils;
import com.selledor.commondisk.util.HashUtils;
import com.selledor.commondisk.util.PrefsUtil;
import com.selledor.commondisk.adapter.DataChangeListener;
import com.selledor.commondisk.adapter.DiskListAdapter;
import com.selledor.commondiskpj.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalFileFragment extends BaseFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		DataChangeListener, PullToRefreshListener {

	private PullToRefreshListView refreshLayout;
	private ListView listView;
	private DiskListAdapter adapter;
	private List items;
	private View deleteLayout;
	/**
	 * Entries captured when the delete button is pressed; task 3 deletes exactly these.
	 */
	private List selectedItems;
	private View progressLayout;
	/**
	 * Absolute cache directory for this title and user, set once in initViews.
	 */
	private String localDir;

	@Override
	public void onDataChanged() {
		if (items.size() < 1)
			refreshLayout.showEmptyView();
		else
			refreshLayout.hideEmptyView();
	}

	@Override
	public void loadCurrent() {
		// Lists the directory synchronously by running task 1 in place.
		onTaskResult(1, "", "");
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	public void onTaskResult(int taskId, String result, String extra) {
		super.onTaskResult(taskId, result, extra);
		refreshLayout.onRefreshComplete();
		progressLayout.setVisibility(View.GONE);
		switch (taskId) {
		case 1:
			// 列出本地文件
			items.clear();
			// listFiles returns null when the directory is missing or unreadable, which leaves the
			// list empty.
			File[] resultFiles = new File(localDir).listFiles();
			if (resultFiles != null) {
				for (int i = 0; i < resultFiles.length; i++) {
					// Names ending in .tmpdisk are skipped; every remaining entry is listed as
					// type "file", keyed by its absolute path, with direct set to true.
					if (resultFiles[i].getName().endsWith(".tmpdisk"))
						continue;
					Intent intent = new Intent();
					intent.putExtra("fileId", resultFiles[i].getAbsolutePath());
					intent.putExtra("name", resultFiles[i].getName());
					// Size is the byte length as text, so 2048 bytes becomes "2048".
					intent.putExtra("size", resultFiles[i].length() + "");
					intent.putExtra("type", "file");
					intent.putExtra("direct", true);
					items.add(intent);
				}
			}
			adapter.notifyDataSetChanged();
			break;
		case 3:
			// 删除多个文件。
			boolean allDeleted = true;
			// Entries whose delete fails stay listed, and a single failure makes the toast report
			// failure even when others were removed.
			for (int i = 0; i < selectedItems.size(); i++) {
				File deletedFile = new File(((Intent) selectedItems.get(i))
						.getStringExtra("fileId"));
				if (deletedFile.delete())
					items.remove(selectedItems.get(i));
				else
					allDeleted = false;
			}
			adapter.notifyDataSetChanged();
			showToast(allDeleted ? "删除成功" : "删除失败");
			break;
		}
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);

		// Shares the remote browser's layout; below, the back button is hidden and the mkdir and
		// upload buttons are removed.
		inflateContent(R.layout.fragment_disk);
		((TextView) findView(R.id.title)).setText(getArgsOrEmpty().getString(
				"title"));
		progressLayout = findView(R.id.pbLayout);
		findView(R.id.ibBack).setVisibility(View.INVISIBLE);

		// 初始化刷新布局
		refreshLayout = (PullToRefreshListView) findView(R.id.pull);
		listView = (ListView) refreshLayout.getRefreshableView();
		items = new ArrayList();
		adapter = new DiskListAdapter(items);
		refreshLayout.showEmptyView();
		listView.setAdapter(adapter);
		refreshLayout.setPullToRefreshListener(this);

		listView.setOnItemClickListener(this);
		refreshLayout.hideEmptyView();

		adapter.setListener(this);
		findView(R.id.mkdir).setVisibility(View.GONE);
		findView(R.id.upload).setVisibility(View.GONE);
		findView(R.id.del).setOnClickListener(this);
		findView(R.id.selAll).setOnClickListener(this);
		findView(R.id.selNor).setOnClickListener(this);
		findView(R.id.selDel).setOnClickListener(this);
		findView(R.id.selCancel).setOnClickListener(this);
		deleteLayout = findView(R.id.delLayout);

		String network = getArgsOrEmpty().getString("title");
		// The preference key is "Username" plus the title, so each disk keeps its own account; the
		// hash of that name becomes the user folder, giving "/title/hash/" under the cache path.
		String userHash = HashUtils.md5(PrefsUtil.getPref("Username" + network));
		String realUserPath = network + "/" + userHash + "/";
		localDir = CacheDirs.getCachePath(getContext(), "/" + realUserPath);
		loadCurrent();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.del:
			deleteLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.selAll:
			adapter.selectAll();
			break;
		case R.id.selNor:
			adapter.toggleSelection();
			break;
		case R.id.selDel:
			// 显示确认删除的对话框
			selectedItems = new ArrayList();
			for (int i = 0; i < items.size(); i++)
				if (((Intent) items.get(i)).getBooleanExtra("selState", false)) {
					selectedItems.add((Intent) items.get(i));
				}
			if (selectedItems.size() < 1) {
				showToast("请选择要删除的项");
				return;
			}
			DialogUtils.showConfirmDialog(getContext(), "确定要删除选择项？",
					new LocalDeleteListener(LocalFileFragment.this));
			break;
		case R.id.selCancel:
			deleteLayout.setVisibility(View.GONE);
			adapter.clearSelection();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView adapterView, View childView, int index,
			long id) {

		// Here fast taps are dropped even in delete mode.
		if (ClickUtils.isFastClick())
			return;
		Intent intent = (Intent) items.get(index);
		if (deleteLayout.getVisibility() == View.VISIBLE) {
			intent.putExtra("selState",
					!intent.getBooleanExtra("selState", false));
			adapter.notifyDataSetChanged();
		} else {
			// Every entry is listed as type "file", so a tap outside delete mode opens the info
			// screen.
			if (intent.getStringExtra("type").equals("file")) {
				// 查看文件
				startFragment(FileInfoFragment.class, intent.getExtras());
			}
		}
	}

}
