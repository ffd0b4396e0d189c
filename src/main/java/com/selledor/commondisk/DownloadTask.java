/*
 * Downloads one URL to a file under external storage on a background thread, sending the stored
 * cookie, and broadcasts each step as a percentage string. download runs off the main thread and
 * calls publishProgress once per chunk. The framework passes those values to onProgressUpdate,
 * which formats them and broadcasts through the owning service. The result reaches onResult: an
 * empty string on success and null on any failure.
 */
package com.selledor.commondisk;

import android.content.Intent;
import android.os.Environment;

import android.os.AsyncTask;
import com.selledor.commondisk.util.PrefsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

class DownloadTask extends AsyncTask{
	final DownloadService service;
	DownloadTask(DownloadService service) {
		super();
		this.service = service;
	}
	/**
	 * Params are cast to String[] in this order: the URL, the expected length in bytes as a
	 * decimal string, and a path relative to external storage.
	 */
	@Override
	protected Object doInBackground(Object[] params) {
		return download((String[])params);
	}

	@Override
	protected void onPostExecute(Object result) {
		onResult((String) result);
	}

	protected void onResult(String o){
		
	}
	/**
	 * Takes downloaded and total bytes, so 2048 of 8192 formats as 25.00% and is sent in the
	 * "percent" extra.
	 */
	protected void reportProgress(Double... pro){
		String prograss = new DecimalFormat("0.00").format(pro[0]/pro[1]*100)
				+ "%";
		System.out.println("prograssss>>"+prograss);
		Intent data = new Intent("com.selledor.b");
		data.putExtra("percent",prograss);
		service.sendBroadcast(data);
	}
	
	@Override
	protected void onProgressUpdate(Object[] values) {
		reportProgress((Double[])values);
	}
	
	 protected String download(String... loads){
         // 建立连接, 设置头域
         try
         {
             URL url = null;
             url = new URL(loads[0]);
             HttpURLConnection conn = (HttpURLConnection) url.openConnection();
             conn.setRequestMethod("POST");
             conn.addRequestProperty("Content-Type",
                     "application/x-www-form-urlencoded");
             conn.addRequestProperty("Cookie",PrefsUtil.getPref("Wp360ApiCookies"));

             System.out.println("lenght>>>"+conn.getHeaderFields());
             // A non-numeric length makes parseLong throw, and the catch below turns that into a
             // null result.
             double mLength = Long.parseLong(loads[1]);
             double pro = 0;
             File baseDir = Environment.getExternalStorageDirectory().getAbsoluteFile();
             File target = new File(baseDir, loads[2]);
             // Rejects names that resolve outside the storage root, such as "../x". The appended
             // separator also stops a sibling directory whose name merely starts with the root's
             // name.
             if (!target.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
                 throw new IOException("Invalid file name: " + loads[2]);
             }
             InputStream mInputStream = null;
             // 建立输入流
             mInputStream =  conn.getInputStream();
             FileOutputStream mFileOutputStream = new FileOutputStream(target);
             int size = 0;
             byte[] buffer = new byte[4096];
             // 下载, 写入缓存文件, 更新进程
             while ((size = mInputStream.read(buffer)) != -1)
             {
            	 pro += size;
            	 String prograss = new DecimalFormat("0.00").format(pro/mLength*100)
            			 + "%";
            	 System.out.println("正在下载..." + prograss);
            	 // Progress is published before the chunk is written, so the reported count runs
            	 // one chunk ahead of the file.
            	 publishProgress(new Double[]{pro, mLength});
            	 mFileOutputStream.write(buffer, 0, size);
             }
             mFileOutputStream.close();
             mInputStream.close();
             System.out.println("下载...end");
           
             conn.disconnect();
         } catch (Exception e1)
         {
             e1.printStackTrace();
             return null;
         }

         return "";
     }

}
