/*
 * Chooses the largest binary unit the byte count reaches (1024, 1048576 or 1073741824) and divides
 * by it; G is the top unit, so larger sizes stay in G.
 */
package com.selledor.commondisk.util;

import java.text.DecimalFormat;

public class SizeFormatter {
	/**
	 * 将Bytes文件大小转化为固定小数位的文件大小，以B,K,M,G为单位 size 格式为 String 的bytes大小 ;
	 */
	public static String formatFileSize(String size) {
		// Long.parseLong throws NumberFormatException for non-numeric text.
		long byte_size = Long.parseLong(size);
		// "#.00" prints exactly two decimals and omits a zero integer part: 1536 gives "1.50K",
		// 512 gives "512.00B" and 0 gives ".00B".
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString;
		if (byte_size < 1024) {
			fileSizeString = df.format((double) byte_size) + "B";
		}  else if (byte_size < 1048576) {
			fileSizeString = df.format((double) byte_size / 1024) + "K";
		} else if (byte_size < 1073741824) {
			fileSizeString = df.format((double) byte_size / 1048576) + "M";
		} else {
			fileSizeString = df.format((double) byte_size / 1073741824) + "G";
		}
		return fileSizeString;
	}
}
