/*
 * Reflects a FileInfoFragment download on its button: progress as a percentage of the expected
 * size, then either the finished file moved into place or a retry label.
 */
package com.selledor.commondisk;

import com.selledor.commondisk.net.DownloadListener;

import java.io.File;
import java.text.DecimalFormat;

class FileInfoListener implements DownloadListener{
	final FileInfoFragment owner;
	FileInfoListener(FileInfoFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onProgress(double download) {
		// The expected size comes from the fragment's size argument, so 512 bytes of "2048" shows
		// 25.00%.
		double totalSize = Long.parseLong(owner.sizeText);
		String pro=new DecimalFormat("0.00").format(download / totalSize * 100) + "%";
		owner.openButton.setText("正在下载..."+"（" + pro + ")");
	}

	@Override
	public void onFinish(boolean success) {
		owner.openButton.setEnabled(true);
		if (success) {
			owner.openButton.setText("打开文件");
			// 重命名
			File tmpFile = new File(owner.file.getAbsoluteFile() + ".tmpdisk");
			// Renaming moves the .tmpdisk download onto the final name that initViews and onClick
			// check.
			tmpFile.renameTo(owner.file);
			owner.refreshPreview();
		} else {
			if(!owner.downloader.isRunning()){
				owner.openButton.setText("重新下载");
				owner.showToast("文件下载失败");
			}
		}
	}
}
