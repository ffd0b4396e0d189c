/*
 * Maps a file name to a drawable id by its lower-cased extension. Maps an extension to a MIME type
 * through the platform MimeTypeMap, falling back to the wildcard type when nothing matches.
 */
package com.selledor.commondisk.util;

import android.webkit.MimeTypeMap;

import com.selledor.commondiskpj.R;

import java.util.Locale;

/**
 * Icon and MIME type lookups by file name or extension.
 */
public class FileIcons {
	/**
	 * Compared with an already lower-cased extension, so entries must stay lower case.
	 */
	private static final String[] PICTURES = { "jpg", "jpeg", "png", "gif", "bmp", "webp" };

	/**
	 * ic_pic for pictures, ic_apk for .apk, ic_file for everything else (also for null).
	 */
	public static int getFileIcon(String name) {
		String ext = extensionOf(name);
		for (int i = 0; i < PICTURES.length; i++) {
			if (PICTURES[i].equals(ext)) {
				return R.drawable.ic_pic;
			}
		}
		if ("apk".equals(ext)) {
			return R.drawable.ic_apk;
		}
		return R.drawable.ic_file;
	}

	/**
	 * The extension is given without the dot, in any case. Unknown or empty
	 * extensions give the wildcard type that matches any file.
	 */
	public static String getMimeType(String extension) {
		if (extension == null || extension.length() == 0) {
			return "*/*";
		}
		// Lower-casing and dropping one leading dot let "PDF" and ".pdf" reach the same lookup as
		// "pdf".
		String ext = extension.toLowerCase(Locale.US);
		if (ext.startsWith(".")) {
			ext = ext.substring(1);
		}
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (type == null || type.length() == 0) {
			return "*/*";
		}
		return type;
	}

	/** Lower-case text after the last dot, or "" when there is none. */
	private static String extensionOf(String name) {
		if (name == null) {
			return "";
		}
		// Uses the last dot, so "a.tar.gz" gives "gz" and ".hidden" gives "hidden". A trailing dot
		// gives "", which falls through to ic_file.
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return "";
		}
		return name.substring(dot + 1).toLowerCase(Locale.US);
	}
}
