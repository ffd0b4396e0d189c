/*
 * Produces hex digests of strings and files. Each method reads the digest bytes as an unsigned
 * BigInteger and prints it in base 16.
 */
package com.selledor.commondisk.util;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
	public static String sha1(String input) {
		MessageDigest digest = null;
		try {
			// "SHA" selects SHA-1, whose 20 bytes give up to 40 hex digits.
			digest = MessageDigest.getInstance("SHA");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		byte[] result = digest.digest(input.getBytes());
		BigInteger bigInt = new BigInteger(1, result);
		String output = bigInt.toString(16);
		int len = output.length();
		// BigInteger drops leading zeros, so they are restored here: a digest whose first byte is
		// 0x0A prints 39 digits and gets one "0" prepended.
		for (int i = len; i < 40; i++) {
			output = "0" + output;
		}
		return output;
	}

	public static String md5(String input) {
		MessageDigest digest = null;
		String output = "";
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		byte[] result = digest.digest(input.getBytes());
		BigInteger bigInt = new BigInteger(1, result);
		output = bigInt.toString(16);
		return output;
	}

	public static String md5File(String path) {
		String value = "";
		try {

			MessageDigest digest = MessageDigest.getInstance("MD5");

			FileInputStream in = new FileInputStream(path);
			byte[] buffer = new byte[8192];
			int len;
			// Reads the file in 8192-byte chunks, so the whole file is never held in memory; any
			// exception makes the method return "".
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			in.close();
			byte[] result = digest.digest();
			BigInteger bigInt = new BigInteger(1, result);
			value = bigInt.toString(16);
		} catch (Exception e) {

		}
		return value;
	}
}
