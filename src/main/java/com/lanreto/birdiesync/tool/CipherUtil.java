package com.lanreto.birdiesync.tool;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC/PKCS5 under a key taken from the SHA-256 of a password; the random IV leads the
 * encrypted bytes. The keys typed in Settings are stored encrypted under the app's own key and
 * read back in plain text when the desktop asks for them. An empty array stays empty.
 */
public abstract class CipherUtil
{
	private static final String APP_KEY = "BirdieSync stored keys";
	private static final int IV_SIZE = 16;

	public static String digestName()
	{
		return "SHA-256";
	}

	private static SecretKeySpec keyOf(String password) throws NoSuchAlgorithmException
	{
		byte[] hash = MessageDigest.getInstance(digestName()).digest(password.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}

	public static byte[] encrypt(byte[] data, String password) throws GeneralSecurityException
	{
		if (data.length == 0)
			return data;
		byte[] iv = new byte[IV_SIZE];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keyOf(password), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(data);
		byte[] result = Arrays.copyOf(iv, IV_SIZE + encrypted.length);
		System.arraycopy(encrypted, 0, result, IV_SIZE, encrypted.length);
		return result;
	}

	public static byte[] decrypt(byte[] data, String password) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException
	{
		if (data.length == 0)
			return data;
		if (data.length <= IV_SIZE)
			throw new IllegalBlockSizeException("Encrypted data too short");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		try
		{
			cipher.init(Cipher.DECRYPT_MODE, keyOf(password), new IvParameterSpec(data, 0, IV_SIZE));
		}
		catch (InvalidAlgorithmParameterException e)
		{
			throw new InvalidKeyException(e);
		}
		return cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE);
	}

	/**
	 * The key as it is stored: encrypted under the app's key.
	 */
	public static byte[] hashedKey(String key)
	{
		try
		{
			return encrypt(key.getBytes(StandardCharsets.UTF_8), APP_KEY);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static byte[] decryptWithDefaultKey(byte[] data) throws GeneralSecurityException
	{
		return decrypt(data, APP_KEY);
	}

	public static byte[] decryptWithSecondaryKey(byte[] data) throws GeneralSecurityException
	{
		return decryptWithDefaultKey(data);
	}
}
