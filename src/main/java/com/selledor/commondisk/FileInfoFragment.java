/*
 * Shows one remote file's name, size and icon, and opens it from a local copy, downloading that
 * copy first when none exists. initViews resolves the local file either inside a per-account cache
 * folder or, in direct mode, from a given path. A click either launches a viewer or asks the disk
 * API for a link. The answer arrives in onTaskResult, which starts a FileDownloader that writes to
 * a .tmpdisk sibling. FileInfoListener reads the shared file, sizeText, openButton and downloader
 * fields and renames the temporary file when the download ends.
 */
package com.selledor.commondisk;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selledor.commondisk.net.FileDownloader;
import com.selledor.commondisk.c.cloud.DiskApiHolder;
import com.selledor.commondisk.response.DiskParserHolder;
import com.selledor.commondisk.util.CacheDirs;
import com.selledor.commondisk.util.FileIcons;
import com.selledor.commondisk.util.HashUtils;
import com.selledor.commondisk.util.ImageLoadTask;
import com.selledor.commondisk.util.PrefsUtil;
import com.selledor.commondisk.util.SizeFormatter;
import com.selledor.commondisk.util.UiUtils;
import com.selledor.commondiskpj.R;

import java.io.File;
import java.io.IOException;

public class FileInfoFragment extends BaseFragment
implements View.OnClickListener
{
	private String fileName;
	private ImageView picView;
	private int picRes;
	TextView openButton;
	String sizeText;
	FileDownloader downloader;

	@Override
	public void onTaskResult(int taskId, String data, String error)
	{
		super.onTaskResult(taskId, data, error);
		// A non-empty error restores the button so the user can try again.
		if(error.length()>0){
			showToast("请求失败");
			openButton.setEnabled(true);
			openButton.setText("打开文件(需下载)");
		}else{
			Intent resp=DiskParserHolder.getParser().parseDownloadUrl(data);
			String downUrl=resp.getStringExtra("downUrl");
			String cookie=resp.getStringExtra("cookie");
			// Falls back to the URL passed in the arguments when the parser yields none.
			if(downUrl==null){
				downUrl=getArgsOrEmpty().getString("downUrl");
			}
			startDownload(downUrl,cookie);
		}
	}

	@Override
	protected void initViews(Bundle state)
	{
		super.initViews(state);
		inflateContent(R.layout.fragment_file_info);
		sizeText = getArgsOrEmpty().getString("size");
		fileName = getArgsOrEmpty().getString("name");
		
		TextView title = (TextView)findView(R.id.name);
		TextView size = (TextView)findView(R.id.size);
		title.setText(fileName);
		size.setText(SizeFormatter.formatFileSize(sizeText));
		
		picRes = getArgsOrEmpty().getInt("pic");
		picView = (ImageView)findView(R.id.pic);
		picView.setImageResource(picRes);
		// The preview is two thirds of the screen width, for example 720 pixels on a 1080-pixel
		// screen.
		picView.getLayoutParams().height = (2 * ACommonDisk.instance.getScreenWidth() / 3);
		openButton = (TextView)findView(R.id.open);
		openButton.setOnClickListener(this);
		String cachePath;
		if(!getArgsOrEmpty().getBoolean("direct")){
			String cacheSub=PrefsUtil.getPref("Disktype");
			// The cache folder is the disk type followed by an MD5 of that disk's saved username,
			// so each account gets its own folder. The username key is the one LoginFragment
			// writes after a successful login.
			cacheSub+="/"+HashUtils.md5(PrefsUtil.getPref("Username"+cacheSub))+"/";
			cachePath=CacheDirs.getCachePath(getContext(), "/"+cacheSub);
			file = resolveInside(cachePath, fileName);
		}else{
			// In direct mode fileId is itself the local path.
			cachePath=getArgsOrEmpty().getString("fileId");
			file = new File(cachePath);
		}

		if (file.exists())
		{
			
			openButton.setText("打开文件");
			refreshPreview();
		}
	}
File file;
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(downloader!=null){
			downloader.cancel();
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.open:
				if (file.exists()) {
				Intent data = new Intent(Intent.ACTION_VIEW);
				// The extension is the text after the last dot, so "a.tar.gz" gives "gz". A name
				// with no dot yields the whole name.
				String ext = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
				data.setDataAndType(Uri.fromFile(file), FileIcons.getMimeType(ext));
				try
				{
					startActivity(data);
				}catch(Exception e){
				    e.printStackTrace();
                    				showToast("找不大打开此文件的应用");
				}
				} else {
				DiskApiHolder.attach(this).getDownloadLink(getArgsOrEmpty().getString("fileId"),new String[]{getArgsOrEmpty().getString("downOthers")});
				openButton.setEnabled(false);
				openButton.setText("正在下载...");
				}
				break;
		}
	}
	final void refreshPreview() {
		if (picRes == R.drawable.ic_pic )
			ImageLoadTask.load(picView, file.getAbsolutePath());
		else if (picRes == R.drawable.ic_apk) {
			Drawable d = UiUtils.getApkIcon(getContext(), file.getAbsolutePath());
			if (d != null) picView.setImageDrawable(d);
		}
	}
	
	/**
	 * Keeps name inside base. A name that escapes, such as "../a.txt", or that fails to resolve,
	 * falls back to its last component, giving base/a.txt.
	 */
	private static File resolveInside(String base, String name) {
		File baseDir = new File(base);
		File target = new File(baseDir, name);
		try {
			if (target.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
				return target;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new File(baseDir, new File(name).getName());
	}

	private void startDownload(String url,String cookie) {
		// Writes to a .tmpdisk sibling, so file.exists() stays false until FileInfoListener
		// renames the file on success.
		downloader = new FileDownloader(file.getAbsolutePath() + ".tmpdisk",sizeText,cookie);
		downloader.setDownloadListener(new FileInfoListener(this));
		downloader.execute(new String[]{url});
	}
}
