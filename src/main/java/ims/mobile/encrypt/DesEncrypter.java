/*
 * Derives one password-based key from a pass phrase and builds a matching pair of ciphers, one for
 * encryption and one for decryption, from the same salt and iteration count. Text encrypted by one
 * instance can therefore be decrypted by any instance built from the same pass phrase. The string
 * methods turn text into UTF-8 bytes, run the byte methods and wrap the result in Base64, and the
 * decrypt path reverses those steps. On a caught crypto or encoding exception the string methods
 * return null instead of throwing.
 */
package ims.mobile.encrypt;

import android.util.Base64;

import ims.mobile.common.DebugMessage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class DesEncrypter {
	/**
	 * Both ciphers are set up once in the constructor and reused by every later call, so calls on
	 * one instance share cipher state.
	 */
	Cipher ecipher;
	Cipher dcipher;

	// 8-byte Salt
	byte[] salt = {
	(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
	(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
	};

	// Iteration count
	int iterationCount = 19;

	/**
	 * The key spec and the parameter spec carry the same salt and iteration count, and both
	 * ciphers are initialised with that key and spec, which is what lets decrypt undo encrypt.
	 */
	public DesEncrypter(String passPhrase) {
		try {
		// Create the key
			PBEKeySpec keySpec = new PBEKeySpec(passPhrase.toCharArray(), salt, iterationCount);
			SecretKey key = SecretKeyFactory.getInstance(
			"PBEWithMD5AndDES").generateSecret(keySpec);
			ecipher = Cipher.getInstance(key.getAlgorithm());
			dcipher = Cipher.getInstance(key.getAlgorithm());

			// Prepare the parameter to the ciphers
			AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt,iterationCount);

			// Create the ciphers
			ecipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
			dcipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
			
		} catch (InvalidAlgorithmParameterException e) {
		} catch (InvalidKeySpecException e) {
		} catch (NoSuchPaddingException e) {
		} catch (NoSuchAlgorithmException e) {
		} catch (InvalidKeyException e) {
		}
	}

	/**
	 * Android's Base64.DEFAULT wraps long output and ends it with a newline, so the returned
	 * string may contain line breaks.
	 */
	public String encrypt(String str) {
		try {
		// Encode the string into bytes using utf-8
			byte[] utf8 = str.getBytes("UTF8");

			// Encrypt
			byte[] enc = encrypt(utf8);

			// Encode bytes to base64 to get a string
			return Base64.encodeToString(enc, Base64.DEFAULT);
		} catch (BadPaddingException e) {
		} catch (IllegalBlockSizeException e) {
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * doFinal completes one whole encryption and resets the cipher, so each call encrypts its
	 * input independently of earlier calls.
	 */
	public byte[] encrypt(byte[] buff) throws IllegalStateException, IllegalBlockSizeException, BadPaddingException {
    	return ecipher.doFinal(buff);
	}

	/**
	 * A wrong pass phrase or damaged ciphertext usually ends in BadPaddingException, which is
	 * logged here and turned into a null result; malformed Base64 throws IllegalArgumentException,
	 * which is not caught.
	 */
	public String decrypt(String str) {
		try {
			// Decode base64 to get bytes
			byte[] dec = Base64.decode(str, Base64.DEFAULT);

			// Decrypt
			byte[] utf8 = decrypt(dec);

			// Decode using utf-8
			return new String(utf8, "UTF8");
		} catch (BadPaddingException e) {
			DebugMessage.println("decrypt");
		} catch (IllegalBlockSizeException e) {
			DebugMessage.println("decrypt");
		} catch (UnsupportedEncodingException e) {
			DebugMessage.println("decrypt");
		} catch (IOException e) {
			DebugMessage.println("decrypt");
		}
		return null;
	}

	public byte[] decrypt(byte[] buff) throws IllegalStateException, IllegalBlockSizeException, BadPaddingException{
		return dcipher.doFinal(buff);
	}

	/**
	 * Round trip on one instance: encrypts a string, prints the Base64 result, decrypts it again
	 * and prints the recovered text.
	 */
	public static void main(String[] argv) {
		try {
			String passPhrase = "PASSPHRASE_PLACEHOLDER";

			DesEncrypter encrypter = new DesEncrypter(passPhrase);

			String encrypted = encrypter.encrypt("PASSWORD_PLACEHOLDER");
			System.out.println("encrypted " + encrypted);

			String decrypted = encrypter.decrypt(encrypted);
			System.out.println("decrypted " + decrypted);
		} catch (Exception e) {
			DebugMessage.println(e);
		}
	}
}
