/*
 * Static helpers that turn bytes to and from hex text and run triple DES over whole 8-byte blocks.
 */
package com.lorrirex.servcore.encryption;

import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ArrayUtils;

public class Util {

	/**
	 * Hex text of the bytes, two upper-case digits a byte
	 * @param data
	 * @return
	 */
	public static String byteToString(byte[] data){
		return HexFormat.of().withUpperCase().formatHex(data);
	}

	/**
	 * Packs ASCII hex digits, upper or lower case, two to a byte
	 * @param hex
	 * @return
	 */
	public static byte[] compress(byte[] hex){
		// parseHex throws IllegalArgumentException on an odd number of digits or on a non-hex
		// character.
		return HexFormat.of().parseHex(new String(hex));
	}

	/**
	 * Triple DES, ECB, no padding; a 16-byte key is used as K1 K2 K1
	 * @param mode: Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
	 * @param key: 16 or 24 bytes
	 * @param data: multiple of 8 bytes
	 * @return
	 * @throws Exception
	 */
	public static byte[] encrypt(int mode, byte[] key, byte[] data) throws Exception{
		// Appending the first 8 bytes turns K1 K2 into K1 K2 K1, which is 24 bytes; a key of any
		// other length is passed on unchanged.
		byte[] key24 = key.length == 16 ? ArrayUtils.addAll(key, ArrayUtils.subarray(key, 0, 8)) : key;
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(mode, new SecretKeySpec(key24, "DESede"));
		// With NoPadding, data whose length is not a multiple of 8 bytes makes doFinal throw.
		return cipher.doFinal(data);
	}
}
