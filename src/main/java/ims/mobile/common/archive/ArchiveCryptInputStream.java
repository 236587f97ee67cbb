/*
 * Reads an archive by taking the salt from the start of the stream, building the decrypting cipher
 * with ArchiveCryptOutputStream.cipher, and moving the zip reader to the first entry. The read and
 * close methods then pass straight to that zip stream, so reads return that entry's bytes.
 */
package ims.mobile.common.archive;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * Reads back the data of an archive written by ArchiveCryptOutputStream with the same password.
 */
public class ArchiveCryptInputStream extends InputStream {
	private ZipInputStream zip;

	public ArchiveCryptInputStream(String password, InputStream in) throws IOException {
		// The salt is written unencrypted before the cipher text, so exactly SALT_LENGTH bytes
		// must be read off first for the key and IV to match.
		byte[] salt = new byte[ArchiveCryptOutputStream.SALT_LENGTH];
		// readFully throws EOFException when the stream is shorter than the salt.
		new DataInputStream(in).readFully(salt);
		Cipher cipher;
		try {
			// Uses the writer's key derivation, so a wrong password gives a different key, and the
			// failure shows up while reading, not here.
			cipher = ArchiveCryptOutputStream.cipher(Cipher.DECRYPT_MODE, password, salt);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		zip = new ZipInputStream(new CipherInputStream(in, cipher));
		// getNextEntry moves the zip reader to the single entry; an archive with no entry fails at
		// construction instead of reading as empty.
		if (zip.getNextEntry() == null)
			throw new ZipException("No data in archive");
	}

	@Override
	public int read() throws IOException {
		// ZipInputStream returns -1 at the end of the current entry, so reading stops after the
		// first entry.
		return zip.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return zip.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		// Closing the zip stream also closes the cipher stream and the input stream wrapped inside
		// it.
		zip.close();
	}
}
