/*
 * Holds the session's cookies and the last redirect target in static fields that every request
 * shares. HttpHelper passes each response's headers to saveCookies and stores redirect Locations
 * in url. Callers read single values back with getCookie.
 */
package com.selledor.commondisk.net;

import java.util.List;
import java.util.Map;

/**
 * Cookies of the current session, joined as "a=1;b=2", and the Location of the last redirect.
 */
public class CookieHolder {
	public static String cookie = "";
	public static String url = "";

	/**
	 * Adds each Set-Cookie of the response; a cookie that is set again replaces its old value.
	 */
	public static void saveCookies(Map<String, List<String>> headers) {
		if (headers == null)
			return;
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			if (entry.getKey() == null || !entry.getKey().equalsIgnoreCase("Set-Cookie"))
				continue;
			for (String setCookie : entry.getValue()) {
				// Only the name=value part is kept; attributes after the first ';' such as Path
				// are dropped. A pair with no '=' or with an empty name (eq of 0) is skipped.
				String pair = setCookie.split(";")[0].trim();
				int eq = pair.indexOf('=');
				if (eq <= 0)
					continue;
				String name = pair.substring(0, eq);
				String joined = "";
				// Rebuilds the string without the old value for this name, then appends the new
				// pair last. "a=1;b=2" plus Set-Cookie "a=3; Path=/" gives "b=2;a=3".
				for (String old : cookie.split(";")) {
					if (old.length() > 0 && !old.startsWith(name + "="))
						joined += old + ";";
				}
				cookie = joined + pair;
			}
		}
	}

	/**
	 * The value of one cookie in a cookie string, or "" when it is not there.
	 */
	public static String getCookie(String name, String cookieString) {
		if (cookieString == null)
			return "";
		// Parts are trimmed, so "a=1; b=2" works as well as "a=1;b=2"; the first match wins.
		for (String part : cookieString.split(";")) {
			part = part.trim();
			if (part.startsWith(name + "="))
				return part.substring(name.length() + 1);
		}
		return "";
	}
}
