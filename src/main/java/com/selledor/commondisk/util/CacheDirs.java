/*
 * Builds a full path for a cache file under commondisk/cache and creates its parent directories,
 * so a caller can open the file directly. The root is external storage when it is mounted,
 * otherwise the app's internal cache directory.
 */
package com.selledor.commondisk.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class CacheDirs {
    /**
     * 返回缓存文件在缓存根目录下的完整路径，并确保其所在目录存在
     *
     * @param context
     * @param cp      相对缓存路径，最后一段含 "." 时视为文件名
     * @return 缓存文件的完整路径
     */
    public static String getCachePath(Context context, String cp) {
        if (cp == null) {
            throw new NullPointerException("cachePath 为 null");
        }
        String cacheBasePath;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheBasePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            cacheBasePath = context.getCacheDir().getPath();
        }
        String appCacheBasePath = cacheBasePath + "/commondisk/cache";


        // A leading slash is added so the relative path joins the base cleanly; trim is used only
        // for the check, not to change cp.
        if (!cp.trim().startsWith("/")) {
            cp = "/" + cp;
        }
        String fileName = cp.substring(cp.lastIndexOf("/") + 1);
        // A last segment containing a dot is treated as the file name: "/log/error.txt" leaves
        // "/log/" as the directory to create and returns base + "/log/" + "error.txt".
        if (fileName.contains(".")) {
            cp = cp.replace(fileName, "");
        }
        String cachePath = appCacheBasePath + cp;
        File cachePathFile = new File(cachePath);
        if (!cachePathFile.exists()) {
            cachePathFile.mkdirs();
        }

        return appCacheBasePath + cp + fileName;
    }
}
