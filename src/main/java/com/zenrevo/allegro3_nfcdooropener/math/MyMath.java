package com.zenrevo.allegro3_nfcdooropener.math;

import com.zenrevo.allegro3_nfcdooropener.db.DatabaseHelper;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MyMath 
{
	//the key under which the station keys are kept in the database
	private static final byte[] storeKey = {0x5a, 0x31, 0x6e, 0x0f, 0x27, 0x44, 0x13, 0x7c};
	
	//SHA-256 of the text, salted with the phone ID, as hex (64 characters)
	public String getDigestText(DatabaseHelper db, String text)
	{
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return getHexStrFromByteArr(digest.digest((db.phoneID + text).getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public boolean isValidatePassword(DatabaseHelper db, String text, String stored)
	{
		return getDigestText(db, text).equals(stored);
	}
	
	public String getCommunicationKeyCipherText(byte[] key)
	{
		try {
			return getHexStrFromByteArr(DESUtils.desEncrypt(storeKey, key));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public byte[] getCommunicationKeyCleanText(String keyCipher)
	{
		try {
			return DESUtils.desDecrypt(storeKey, imeiHexStringToBytes(keyCipher));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	//the random encrypted under the station key kept as keyCipher
	public byte[] getCommunicationCipherText(String keyCipher, byte[] random)
	{
		try {
			return DESUtils.desEncrypt(getCommunicationKeyCleanText(keyCipher), random);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static byte[] longToByteArray(long value)
	{
		return ByteBuffer.allocate(8).putLong(value).array();
	}
	
	//the last 8 bytes of a hex number, zeros in front of a shorter one; null if not hex
	public static byte[] imeiHexStringToBytes(String hex)
	{
		byte[] bytes = new byte[8];
		try {
			byte[] all = new BigInteger(hex, 16).toByteArray();
			int n = Math.min(all.length, 8);
			System.arraycopy(all, all.length - n, bytes, 8 - n, n);
		} catch (NumberFormatException e) {
			return null;
		}
		return bytes;
	}
	
	public static String getHexStrFromByteArr(byte[] bytes)
	{
		StringBuilder s = new StringBuilder();
		for (byte b : bytes)
		{
			s.append(String.format("%02X", b));
		}
		return s.toString();
	}
}
