/*
 * Computes a file's MD5 by streaming the file through MessageDigest in 8 KB chunks, so the whole
 * file is never held in memory at once.
 */
package com.ralnotor.network.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileMD5 {

	/**
	 * The MD5 of the file's bytes as 32 lowercase hex digits.
	 */
	public static String getFileMD5String(String path) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(path);
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest()) {
			// b & 0xff turns the signed byte into a value from 0 to 255, so byte -1 prints as
			// "ff". %02x pads each value to two digits, so 16 digest bytes give 32 characters.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
