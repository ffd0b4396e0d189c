/*
 * Lets the user walk local storage and choose one file. initViews builds the list and opens the
 * storage root. openDir refills the shared items list in place and tells the adapter, so the
 * adapter sees the new rows. A tap either descends through openDir or hands the chosen file
 * onward. currentDir always names the folder on screen, which lets back presses climb toward
 * startDir.
 */
package com.selledor.commondisk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selledor.commondisk.adapter.FileAdapter;
import com.selledor.commondisk.util.ClickUtils;
import com.selledor.commondisk.util.FileIcons;
import com.selledor.commondiskpj.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Picks the local file to upload, starting at the storage root. A folder opens, a file opens
 * UploadFragment with its path as "fileId", its "size" and "pic", and the remote folder as
 * "uploadId".
 */
public class FileSelectFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * Row records as Intents with the extras name, fileId (absolute path), modTime, type and pic.
	 * The adapter holds this same list, so it is only cleared and refilled, never replaced.
	 */
	private List items;
	private FileAdapter adapter;
	private TextView titleView;
	private File startDir;
	private File currentDir;

	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);
		inflateContent(R.layout.fragment_downfilelist);
		titleView = (TextView) findView(R.id.title);
		items = new ArrayList();
		adapter = new FileAdapter(items);
		ListView listView = (ListView) findView(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		startDir = Environment.getExternalStorageDirectory();
		openDir(startDir);
	}

	private void openDir(File dir) {
		currentDir = dir;
		titleView.setText("选择上传文件: " + dir.getName());
		items.clear();
		// listFiles returns null when the folder cannot be read, which leaves the list empty
		// instead of throwing.
		File[] files = dir.listFiles();
		if (files != null) {
			// Files compare by path, so rows come in name order with folders and files mixed
			// together.
			Arrays.sort(files);
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			for (int i = 0; i < files.length; i++) {
				items.add(new Intent().putExtra("name", files[i].getName())
						.putExtra("fileId", files[i].getAbsolutePath())
						.putExtra("modTime", format.format(new Date(files[i].lastModified())))
						.putExtra("type", files[i].isDirectory() ? "folder" : "file")
						.putExtra("pic", files[i].isDirectory() ? R.drawable.ic_directory : FileIcons.getFileIcon(files[i].getName())));
			}
		}
		adapter.notifyDataSetChanged();
	}

	/** Back goes up a folder until the start folder. */
	@Override
	public boolean handlesBackPress() {
		// At the start folder the press is not consumed, so the host handles it as usual.
		if (currentDir.equals(startDir))
			return false;
		openDir(currentDir.getParentFile());
		return true;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		if (ClickUtils.isFastClick())
			return;
		Intent item = (Intent) items.get(position);
		File file = new File(item.getStringExtra("fileId"));
		if (file.isDirectory()) {
			openDir(file);
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("fileId", file.getAbsolutePath());
		// The size is sent as a decimal byte count in text, for example "2048".
		bundle.putString("size", file.length() + "");
		bundle.putInt("pic", item.getIntExtra("pic", 0));
		// Forwarded from this fragment's own arguments; Bundle.getString gives null when no
		// uploadId was passed in.
		bundle.putString("uploadId", getArgsOrEmpty().getString("uploadId"));
		startFragment(UploadFragment.class, bundle);
	}
}
