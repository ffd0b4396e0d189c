/*
 * Converts dp to pixels and loads the icon of an APK file that need not be installed, using
 * reflection on hidden framework classes.
 */
package com.selledor.commondisk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class UiUtils {
	public static int dpToPx(Context activity, float dp) {
		final float scale = activity.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 gives
		// 4.5 + 0.5 = 5.0, so 5 px.
		return (int) (dp * scale + 0.5f);
	}

	// 获取未安装的APK的图标（通过反射解析apk文件）
	public static Drawable getApkIcon(Context context, String apkPath) {
		try {
			// PackageParser, its String constructor and parsePackage(File, String, DisplayMetrics,
			// int) are hidden framework APIs; if a platform lacks them, reflection throws and the
			// method returns null.
			Class<?> clsApk = Class.forName("android.content.pm.PackageParser");

			Object apk = clsApk.getConstructor(String.class).newInstance(apkPath);

			Method apkParseMethod = clsApk.getDeclaredMethod("parsePackage", new Class[] { File.class, String.class,
					DisplayMetrics.class, int.class });

			DisplayMetrics dm = new DisplayMetrics();
			dm.setToDefaults();

			Object pack = apkParseMethod.invoke(apk, new File(apkPath), apkPath, dm, 0);

			// The parsed package's applicationInfo field supplies the icon resource id.
			Field appInfoF = pack.getClass().getDeclaredField("applicationInfo");

			ApplicationInfo info = (ApplicationInfo) appInfoF.get(pack);

			Class<?> clsAsset = Class.forName("android.content.res.AssetManager");

			// A new AssetManager pointed at the APK path, wrapped in Resources with this app's
			// display metrics and configuration, resolves resource ids against the APK rather than
			// against this app.
			Object assetManager = clsAsset.newInstance();

			Method addAssetPathMethod = clsAsset.getDeclaredMethod("addAssetPath", new Class[] { String.class });

			addAssetPathMethod.invoke(assetManager, apkPath);

			@SuppressWarnings("rawtypes")
			Class clsRes = Resources.class;

			Resources resOut = context.getResources();

			Constructor<?> ctorRes = clsRes.getConstructor(new Class[] { assetManager.getClass(),
					resOut.getDisplayMetrics().getClass(), resOut.getConfiguration().getClass() });

			Resources res = (Resources) ctorRes.newInstance(assetManager, resOut.getDisplayMetrics(),
					resOut.getConfiguration());

			if (info != null) {
				// An icon id of 0 means the APK declares no icon, and null is returned, as it is
				// on any exception.
				if (info.icon != 0) {
					return res.getDrawable(info.icon);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
