/*
 * Provides a logging hook whose log method discards every message.
 */
package com.selledor.commondisk.util;

public class Logger {
	public static void log(String tag, String msg) {
	}
}
