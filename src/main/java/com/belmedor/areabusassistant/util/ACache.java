/*
 * Caches text under string keys as files in a subdirectory of the app cache. Each file is named by
 * the MD5 hex of its key and holds an expiry time in milliseconds, a newline, then the value.
 * getAsString reads the file through read, splits it at the first newline, and deletes it once it
 * has expired or cannot be parsed. I/O failures are printed and act as a missing entry.
 */
package com.belmedor.areabusassistant.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A small file cache in the app's cache dir: one file a key, holding the time the entry expires
 * and the text. An expired entry is deleted and read as null.
 */
public class ACache {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final File cacheDir;

	private ACache(File cacheDir) {
		this.cacheDir = cacheDir;
	}

	public static ACache get(Context context) {
		File dir = new File(context.getCacheDir(), "ACache");
		dir.mkdirs();
		return new ACache(dir);
	}

	/**
	 * Keeps the value for saveTime seconds.
	 */
	public void put(String key, String value, int saveTime) {
		// The 1000L keeps the product a long: 3,000,000 seconds times 1000 would overflow an int.
		long expires = System.currentTimeMillis() + saveTime * 1000L;
		cacheDir.mkdirs();
		OutputStream out = null;
		try {
			out = new FileOutputStream(fileOf(key));
			// Only the first newline is a separator, so the value itself may hold line breaks.
			out.write((expires + "\n" + value).getBytes(UTF8));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
	}

	/** The value saved under key, or null when there is none or it has expired. */
	public String getAsString(String key) {
		File file = fileOf(key);
		if (!file.exists()) {
			return null;
		}
		String content = read(file);
		if (content == null) {
			return null;
		}
		int newline = content.indexOf('\n');
		long expires;
		// A file with no newline makes indexOf return -1 and substring throw, which lands here
		// like a non-numeric time and deletes the file.
		try {
			expires = Long.parseLong(content.substring(0, newline));
		} catch (RuntimeException e) {
			file.delete();
			return null;
		}
		if (System.currentTimeMillis() > expires) {
			file.delete();
			return null;
		}
		return content.substring(newline + 1);
	}

	private File fileOf(String key) {
		return new File(cacheDir, md5(key));
	}

	private static String read(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] buffer = new byte[(int) file.length()];
			int offset = 0;
			int n;
			while (offset < buffer.length && (n = in.read(buffer, offset, buffer.length - offset)) > 0) {
				offset += n;
			}
			return new String(buffer, 0, offset, UTF8);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			close(in);
		}
	}

	private static String md5(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(UTF8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking gives the unsigned value and %02x pads it, so byte -1 becomes "ff" and
				// 10 becomes "0a"; the 16 bytes give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
