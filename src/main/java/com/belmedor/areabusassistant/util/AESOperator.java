/*
 * Decrypts Base64 text with AES in CBC mode, using a fixed key and IV held as ASCII constants;
 * getInstance hands out one shared instance.
 */
package com.belmedor.areabusassistant.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * 候车接口返回内容的解密（AES/CBC/PKCS5Padding，Base64）
 */
public class AESOperator {

	private static final String KEY = "AreaBusWaitKey16";
	private static final String IV = "AreaBusWaitIv016";

	private static AESOperator instance;

	private AESOperator() {
	}

	public static synchronized AESOperator getInstance() {
		if (instance == null) {
			instance = new AESOperator();
		}
		return instance;
	}

	public String decrypt(String content) throws Exception {
		// A fresh Cipher on each call keeps no state between calls; padding or Base64 errors
		// propagate to the caller.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes("ASCII"), "AES"),
				new IvParameterSpec(IV.getBytes("ASCII")));
		return new String(cipher.doFinal(Base64.decode(content.trim(), Base64.DEFAULT)), "UTF-8");
	}
}
