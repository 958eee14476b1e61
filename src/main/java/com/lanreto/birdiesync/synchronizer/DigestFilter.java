/*
 * Hashes a string with the digest named by CipherUtil.digestName and compares the result against a
 * fixed list of stored digests. DigestFilter holds one MessageDigest, so a single instance must
 * not be used from several threads at once.
 */
package com.lanreto.birdiesync.synchronizer;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;

import com.lanreto.birdiesync.tool.BinaryUtils;
import com.lanreto.birdiesync.tool.CipherUtil;

/* Tells whether the digest of a string differs from every known digest. */
public class DigestFilter
{
	ArrayList knownHashes;
	MessageDigest digest;
	
	DigestFilter() throws NoSuchAlgorithmException 
	{
		byte[] empty = {};
		
		knownHashes = new ArrayList();
		
		knownHashes.add(empty);
		knownHashes.add(empty);
		knownHashes.add(empty);
		knownHashes.add(empty);
		knownHashes.add(empty);
		knownHashes.add(empty);
		knownHashes.add(empty);
		knownHashes.add(empty);
		knownHashes.add(empty);
		knownHashes.add(empty);
		knownHashes.add(empty);
		knownHashes.add(empty);
		knownHashes.add(empty);
		knownHashes.add(empty);
		knownHashes.add(empty);

		digest = MessageDigest.getInstance(CipherUtil.digestName());
	}

	/**
	 * digest() completes and resets the MessageDigest, so each call starts fresh. The input is
	 * encoded as ASCII, and any match returns false.
	 */
	boolean isUnique(String value) throws UnsupportedEncodingException
	{
		digest.update(value.getBytes("ASCII"));
		byte[] hash = digest.digest();

		for(Iterator it = knownHashes.iterator(); it.hasNext();)
		{
			byte[] knownHash = (byte[])it.next();

			if(BinaryUtils.bytesEqual(knownHash, hash))
			{
				return false;
			}
		}

		return true;
	}
}
