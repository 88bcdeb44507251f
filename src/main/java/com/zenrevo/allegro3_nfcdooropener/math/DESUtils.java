/*
 * Wraps the JCE Cipher for single DES in both directions and throws any failure on to the caller.
 */
package com.zenrevo.allegro3_nfcdooropener.math;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

//DES/ECB without padding: key and data are one 8-byte block each
public class DESUtils 
{
	public static byte[] desEncrypt(byte[] key, byte[] data) throws Exception
	{
		return des(Cipher.ENCRYPT_MODE, key, data);
	}
	
	public static byte[] desDecrypt(byte[] key, byte[] data) throws Exception
	{
		return des(Cipher.DECRYPT_MODE, key, data);
	}
	
	private static byte[] des(int mode, byte[] key, byte[] data) throws Exception
	{
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		// A key shorter than 8 bytes fails here; with NoPadding, doFinal throws unless the data is
		// whole 8-byte blocks.
		cipher.init(mode, new SecretKeySpec(key, "DES"));
		return cipher.doFinal(data);
	}
}
