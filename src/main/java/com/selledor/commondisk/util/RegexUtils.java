/*
 * Extracts text between marker patterns: findAll strips line breaks and collects every regex
 * match, and extractBetweenAt picks one match by index and removes the markers from it.
 */
package com.selledor.commondisk.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils {
	/**
	 * @return 在start,end之间的内容，find first
	 */
	public static String extractBetween(String start, String end, String data) {
		return extractBetweenAt(start, end, data, 0);
	}

	/**
	 * @return 在start,end之间的内容，find at
	 */
	public static String extractBetweenAt(String start, String end, String data, int at) {
		// start and end are regex syntax, not literal text. The reluctant ".*?" stops at the
		// nearest end, so start "a" and end "b" over "a1b a2b" find "a1b" and "a2b".
		List<String> found = findAll(start + ".*?" + end, data);
		String target = "";
		// A negative index or one past the last match yields "".
		if (at >= 0 && found.size() > at) {
			target = found.get(at);
		} else {
			return target;
		}

		// Removes every occurrence of either marker in the match, not only at its ends.
		target = target.replaceAll(start + "|" + end, "");
		return target;
	}

	/**
	 * 将data转换成列表形式，data里的每个数据通过正则表达式pattern匹配得到
	 */
	public static List<String> findAll(String pattern, String data) {
		// Line breaks are removed first because "." does not match them by default, which lets a
		// match span lines.
		data = data.replaceAll("\r|\n", "");
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(data);
		List<String> list = new ArrayList<String>();
		while (m.find()) {
			list.add(m.group());
		}
		return list;
	}
}
