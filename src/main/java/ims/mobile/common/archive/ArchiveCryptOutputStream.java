package ims.mobile.common.archive;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes a password-protected archive: a random salt, then, encrypted with AES under a key made
 * from the password and salt, a zip with one entry holding the written data. close() finishes it.
 */
public class ArchiveCryptOutputStream extends OutputStream {
	static final String ENTRY = "data";
	static final int SALT_LENGTH = 16;
	private ZipOutputStream zip;
	private boolean closed = false;

	public ArchiveCryptOutputStream(String password, OutputStream out) throws IOException {
		byte[] salt = new byte[SALT_LENGTH];
		new SecureRandom().nextBytes(salt);
		Cipher cipher;
		try {
			cipher = cipher(Cipher.ENCRYPT_MODE, password, salt);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		out.write(salt);
		zip = new ZipOutputStream(new CipherOutputStream(out, cipher));
		zip.putNextEntry(new ZipEntry(ENTRY));
	}

	/** AES/CBC with the key and IV taken from PBKDF2 of the password and salt. */
	static Cipher cipher(int mode, String password, byte[] salt) throws GeneralSecurityException {
		SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		byte[] keyIv = f.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 1000, 256)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(keyIv, 0, 16, "AES"),
			new IvParameterSpec(keyIv, 16, 16));
		return cipher;
	}

	@Override
	public void write(int b) throws IOException {
		zip.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		zip.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		zip.flush();
	}

	@Override
	public void close() throws IOException {
		if (closed)
			return;
		closed = true;
		zip.closeEntry();
		zip.close();
	}
}
