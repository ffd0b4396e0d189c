/*
 * Browses a remote disk one folder at a time, keeping a stack of folder Intents whose depth also
 * keys a local cache of each level's listing. Opening, going back, creating, renaming and deleting
 * send requests through fileLoader. Results return through onTaskResult by task id: 1 list, 2
 * create folder, 3 delete, 4 rename, 5 download. The dialog listeners leave pending state here
 * first, such as currentName for create and rename, selectedPosition for rename and download, and
 * selectedItems for delete, so each result applies to whatever that state holds when it arrives.
 */
package com.selledor.commondisk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selledor.commondisk.db.DiskDao;
import com.selledor.commondisk.c.cloud.DiskApiHolder;
import com.selledor.commondisk.c.cloud.KuaipanApi;
import com.selledor.commondisk.response.DiskParserHolder;
import com.selledor.commondisk.ui.PullToRefreshListView;
import com.selledor.commondisk.ui.PullToRefreshListener;
import com.selledor.commondisk.util.ClickUtils;
import com.selledor.commondisk.util.DialogUtils;
import com.selledor.commondisk.adapter.DataChangeListener;
import com.selledor.commondisk.adapter.DiskListAdapter;
import com.selledor.commondiskpj.R;

import java.util.ArrayList;
import java.util.List;

public class DiskFileFragment extends BaseFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, DataChangeListener,
		PullToRefreshListener {

	private PullToRefreshListView refreshLayout;
	private ListView listView;
	private DiskListAdapter adapter;
	/**
	 * Each element is an Intent whose extras (fileId, name, type, size, modTime, selState,
	 * isSystem) describe one entry; the adapter is built on this same list.
	 */
	private List items;
	/**
	 * Package-private so the dialog listeners in this package can send requests through it.
	 */
	KuaipanApi fileLoader;

	private View deleteLayout;
	/**
	 * Entries captured when delete is pressed; the delete result removes only these from items.
	 */
	private List selectedItems;
	private ViewGroup progressLayout;
	private TextView titleView;
	private ImageView backButton;
	/**
	 * Index 0 is the root with fileId "0" and the last element is the folder shown; each index is
	 * also the cache key for that level's listing.
	 */
	private List pathStack;
	private DiskDao fileStore;
	/**
	 * "0" marks the root; the root is sent to the upload screen as null.
	 */
	String currentFileId = null;
	/**
	 * Name typed in the last create-folder or rename dialog, read back when a result carries no
	 * name.
	 */
	String currentName = null;
	/** 当前选中的第几项 */
	private int selectedPosition = 0;

	/**
	 * Caches items under the current depth as a string; for example, a stack of three folders
	 * saves under "2". Storage errors are ignored so the listing still shows.
	 */
	private void saveItems() {
		try {
			fileStore.saveFiles(pathStack.size() - 1 + "", items);
		} catch (Exception e) {
		}
	}

	/**
	 * Stores the tapped row on the current top entry so navigateTo can scroll back to it, then
	 * pushes the folder, shows its name and spinner, and requests its listing; items change only
	 * when the listing result arrives.
	 */
	private void enterFolder(Intent intent, int pos) {
		((Intent) pathStack.get(pathStack.size() - 1)).putExtra("pos", pos);
		pathStack.add(intent);
		titleView.setText(intent.getStringExtra("name"));
		progressLayout.setVisibility(View.VISIBLE);
		currentFileId = intent.getStringExtra("fileId");
		loadCurrent();
	}

	/**
	 * 跳转到特定目录。
	 * 
	 * @param dest
	 *            要跳转到的目录，从左到右逐渐增大。-1代表直接返回上一目录。
	 * @return 已在顶部目录且dest为-1时返回false，否则返回true。
	 */
	boolean navigateTo(int dest) {
		int stackSize = pathStack.size();
		if (dest == -1) {
			if (stackSize == 1) {
				return false; // 已经到达顶部目录
			} else
				dest = stackSize - 2;
		}

		if (dest == stackSize - 1) {
			return true; // 已经到达指定目录
		}
		Intent intent = (Intent) pathStack.get(dest);
		// For example, a stack of 4 with dest 1 gives removes = 2, leaving entries 0 and 1.
		int removes = stackSize - dest - 1; // 从后往前删除的项目个数
		for (int i = 0; i < removes; i++)
			pathStack.remove(pathStack.size() - 1);
		titleView.setText(intent.getStringExtra("name"));
		// 从存储中获取目标内容
		currentFileId = intent.getStringExtra("fileId");
		// Restores the cached listing for that depth instead of asking the server; if the cache
		// read fails, the list stays empty.
		items.clear();
		try {
			items.addAll(fileStore.queryFiles(dest + ""));
		} catch (Exception e) {
		}
		adapter.notifyDataSetChanged();
		// Scrolls to the row that opened the child folder, as stored by enterFolder, or to the
		// top.
		listView.setSelection(intent.getIntExtra("pos", 0));
		return true;
	}

	/** 能后退时返回true，已在顶部目录时返回false */
	@Override
	public boolean handlesBackPress() {
		return navigateTo(-1);
	}

	@Override
	public void onDataChanged() {
		if (items.size() < 1)
			refreshLayout.showEmptyView();
		else
			refreshLayout.hideEmptyView();
	}

	@Override
	public void loadCurrent() {
		// enterFolder and initViews both reload through here.
		fileLoader.listFiles(currentFileId, 0);
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	public void onTaskResult(int taskId, String result, String extra) {
		super.onTaskResult(taskId, result, extra);

		// Busy indicators and the delete bar are reset before the result is checked, so they are
		// cleared after failures too.
		refreshLayout.onRefreshComplete();
		progressLayout.setVisibility(View.GONE);
		deleteLayout.setVisibility(View.GONE);
		// Shown when a listing arrives; onTaskStart hides it while a listing loads.
		if (taskId == 1) {
			backButton.setVisibility(View.VISIBLE);
		}
		// A non-empty extra marks a failed task and leaves items untouched; extra must not be
		// null.
		if (extra.length() > 0) {
			showToast("失败");
			return;
		}
		Intent intent;
		switch (taskId) {
		// Rename updates the entry at selectedPosition, which the long press that opened the
		// rename menu set.
		case 4:
			// 重命名
			intent = DiskParserHolder.getParser().parseRename(result);
			showToast(intent.getStringExtra("resultMsg"));
			// resultCode must be present, since equals is called on it.
			if (intent.getStringExtra("resultCode").equals("ok")) {
				((Intent) items.get(selectedPosition)).putExtra("name", intent
						.getStringExtra("name"));
				// Some results carry a new id and modification time, and these replace the entry's
				// old values.
				if (intent.hasExtra("fileId")) {
					((Intent) items.get(selectedPosition)).putExtra("fileId",
							intent.getStringExtra("fileId"));
					((Intent) items.get(selectedPosition)).putExtra("modTime",
							intent.getStringExtra("modTime"));
				}
				// 结果中没有名称时，用输入的名称更新
				if (intent.getStringExtra("name") == null) {
					String fileId = ((Intent) items.get(selectedPosition))
							.getStringExtra("fileId");
					// Path-style ids are rebuilt with the typed name: "/a/old/:x" splits into
					// "/a/old/" and ":x", loses the trailing slash, keeps "/a", and becomes
					// "/a/new:x". Ids without a slash keep their id and take only the name.
					if (fileId.contains("/")) {
						String gcid = intent.getStringExtra("gcid");
						gcid = gcid == null ? "" : gcid;
						if (fileId.contains(":")) {
							gcid = ":" + fileId.split(":")[1];
							fileId = fileId.split(":")[0];
						}
						if (fileId.endsWith("/"))
							fileId = fileId.substring(0, fileId.length() - 1);
						String before = fileId.substring(0,
								fileId.lastIndexOf("/"));
						before += "/" + currentName;
						((Intent) items.get(selectedPosition)).putExtra(
								"fileId", before + gcid);
						((Intent) items.get(selectedPosition)).putExtra("name",
								currentName);
					} else
						((Intent) items.get(selectedPosition)).putExtra("name",
								currentName);
				}
				adapter.notifyDataSetChanged();
				saveItems();
			}
			break;
		case 3:
			// 删除项目
			intent = DiskParserHolder.getParser().parseDelete(result);
			showToast(intent.getStringExtra("resultMsg"));
			if (intent.getStringExtra("resultCode").equals("ok")) {
				// okIds is a comma-terminated list such as "a,b,", and each id is matched as a whole
				// entry. When it is null, every selected item is removed.
				String okIds = intent.getStringExtra("okIds");
				// remove(Object) drops the first matching entry and does nothing if none matches.
				for (int i = 0; i < selectedItems.size(); i++) {
					String fileId = ((Intent) selectedItems.get(i))
							.getStringExtra("fileId");
					if (okIds != null) {
						if (("," + okIds).contains("," + fileId + ","))
							items.remove(selectedItems.get(i));
					} else
						items.remove(selectedItems.get(i));
				}
				adapter.notifyDataSetChanged();
				saveItems();
			}
			break;
		case 2:
			// 创建目录
			intent = DiskParserHolder.getParser().parseCreateFolder(result);
			showToast(intent.getStringExtra("resultMsg"));
			if (intent.getStringExtra("resultCode").equals("ok")) {
				// Without an id from the server, one is built from the parent. Parent "0" becomes
				// "/", so "docs" gives "/docs". Parent "/a:x" drops ":x" and gives "/a/docs",
				// followed by any gcid from the result.
				if (!intent.hasExtra("fileId")) {
					String fileId = currentFileId.equals("0") ? "/"
							: currentFileId;
					if (fileId.contains(":"))
						fileId = fileId.split(":")[0];
					if (!fileId.endsWith("/"))
						fileId += "/";
					String gcid = intent.getStringExtra("gcid");
					gcid = gcid == null ? "" : gcid;
					intent.putExtra("fileId", fileId + currentName + gcid);
					intent.putExtra("type", "folder");
					intent.putExtra("size", "-1");
					intent.putExtra("modTime", "-1");
					intent.putExtra("name", currentName);
				}
				if (!intent.hasExtra("name"))
					intent.putExtra("name", currentName);
				// The new folder goes first and the list scrolls to it.
				items.add(0, intent);
				adapter.notifyDataSetChanged();
				listView.setSelection(0);
				saveItems();
			}
			break;
		case 1:
			// 列出文件
			items.clear();
			items.addAll(DiskParserHolder.getParser().parseList(result));
			adapter.notifyDataSetChanged();
			saveItems();
			break;
		case 5:
			// 下载文件
			intent = new Intent(getActivity(), DownloadService.class);
			intent.setAction("com.selledor.d");
			intent.putExtras(DiskParserHolder.getParser().parseDownloadUrl(result));
			intent.putExtras((Intent) items.get(selectedPosition));
			getActivity().startService(intent);
			break;
		}
	}

	@Override
	public void onTaskStart(int taskId) {
		super.onTaskStart(taskId);
		switch (taskId) {
		case 1:
			backButton.setVisibility(View.INVISIBLE);
			break;
		}
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);

		inflateContent(R.layout.fragment_disk);

		// The title argument labels the root entry, which is also the first line of the path
		// dialog.
		String network = getArgsOrEmpty().getString("title");
		titleView = (TextView) findView(R.id.title);
		titleView.setText(network);
		progressLayout = (ViewGroup) findView(R.id.pbLayout);
		backButton = (ImageView) findView(R.id.ibBack);
		backButton.setImageResource(R.drawable.scan_history);
		backButton.setOnClickListener(this);
		pathStack = new ArrayList();

		// The stack must hold the root before any navigation, since enterFolder and navigateTo
		// read its last element.
		Intent rootDir = new Intent();
		rootDir.putExtra("fileId", "0");
		rootDir.putExtra("name", network);
		pathStack.add(rootDir);
		// Keeps a folder id set before initViews, and otherwise starts at the root.
		currentFileId = currentFileId == null ? "0" : currentFileId;
		selectedItems = new ArrayList(); // 初始化被选中的项列表
		// 初始化刷新布局
		refreshLayout = (PullToRefreshListView) findView(R.id.pull);
		listView = (ListView) refreshLayout.getRefreshableView();
		items = new ArrayList();
		adapter = new DiskListAdapter(items);
		adapter.setListener(this);
		refreshLayout.showEmptyView();
		listView.setAdapter(adapter);
		refreshLayout.setPullToRefreshListener(this);

		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		refreshLayout.hideEmptyView();

		findView(R.id.upload).setOnClickListener(this);
		findView(R.id.mkdir).setOnClickListener(this);
		findView(R.id.del).setOnClickListener(this);
		findView(R.id.selAll).setOnClickListener(this);
		findView(R.id.selNor).setOnClickListener(this);
		findView(R.id.selDel).setOnClickListener(this);
		findView(R.id.selCancel).setOnClickListener(this);
		deleteLayout = findView(R.id.delLayout);

		// The loader and store must exist before loadCurrent, because the listing result saves
		// through fileStore.
		fileLoader = DiskApiHolder.attach(this);
		fileStore = new DiskDao(getContext());
		loadCurrent();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			fileStore.close();
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ibBack:
			String[] pathItems = new String[pathStack.size()];
			for (int i = 0; i < pathStack.size(); i++) {
				pathItems[i] = i + "、"
						+ ((Intent) pathStack.get(i)).getStringExtra("name");
			}
			DialogUtils.showListDialog(getContext(), pathItems,
					new PathSelectListener(this));
			break;
		case R.id.upload:
			// The root goes to the upload as null.
			Bundle bundle = new Bundle();
			bundle.putString("uploadId", currentFileId.equals("0") ? null : currentFileId);
			startFragment(FileSelectFragment.class, bundle);
			break;
		case R.id.mkdir:
			DialogUtils.showInputDialog(getContext(), "输入文件夹名称",
					new NewFolderInputListener(this));
			break;
		case R.id.del:
			// While this bar is visible, item taps toggle selection instead of opening entries.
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
			List fileIds = new ArrayList();
			// Captures the selected entries now, so the delete result removes the entries that
			// were confirmed.
			selectedItems.clear();
			for (int i = 0; i < items.size(); i++)
				if (((Intent) items.get(i)).getBooleanExtra("selState", false)) {
					fileIds.add(((Intent) items.get(i)).getStringExtra("fileId"));
					selectedItems.add((Intent) items.get(i));
				}
			if (fileIds.size() < 1) {
				showToast("请选择要删除的项");
				return;
			}
			DialogUtils.showConfirmDialog(getContext(), "确定要删除选择项？",
					new DeleteConfirmListener(this, fileIds));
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
		Intent intent = (Intent) items.get(index);
		// In delete mode a tap toggles "selState", and "isSystem" items cannot be selected.
		if (deleteLayout.getVisibility() == View.VISIBLE) {
			if (intent.getBooleanExtra("isSystem", false))
				showToast("系统文件不能删除");
			else {
				intent.putExtra("selState",
						!intent.getBooleanExtra("selState", false));
				adapter.notifyDataSetChanged();
			}
		} else {
			// Fast repeat taps are ignored only outside delete mode, so selection toggles are
			// never throttled.
			if (ClickUtils.isFastClick())
				return;
			String fileId = intent.getStringExtra("fileId");
			// Every entry must have a type; anything other than "file" opens as a folder.
			if (intent.getStringExtra("type").equals("file")) {
				// 查看文件
				startFragment(FileInfoFragment.class, intent.getExtras());
			} else {
				// 打开目录
				Bundle bundle = new Bundle();
				bundle.putString("fileId", fileId);
				bundle.putString("title", intent.getStringExtra("name"));
				// Passing the index lets a later return restore the scroll position.
				enterFolder(intent, index);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int pos,
			long id) {
		// In delete mode the long press is ignored, though returning true still consumes it.
		if (deleteLayout.getVisibility() != View.VISIBLE) {
			// Remembered for the rename and download results, which update the entry at this
			// position.
			selectedPosition = pos;
			String fileId = ((Intent) items.get(pos)).getStringExtra("fileId");
			String name = ((Intent) items.get(pos)).getStringExtra("name");
			String type = ((Intent) items.get(pos)).getStringExtra("type");
			String[] menus = new String[] { "重命名" };
			if (type.equals("file")) {
				menus = new String[] { "重命名" };
			}

			// The only menu item, at index 0, is rename; RenameMenuListener opens an edit dialog
			// prefilled with the current name.
			DialogUtils.showListDialog(getContext(), menus,
					new RenameMenuListener(this, name, fileId));
		}
		return true;
	}
}
