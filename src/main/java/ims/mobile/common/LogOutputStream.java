/*
 * Collects bytes until a newline and then logs the line, at level 2 when built for errors or at
 * the default level otherwise; the newline itself is dropped.
 */
package ims.mobile.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LogOutputStream extends OutputStream {

	private ByteArrayOutputStream bos = new ByteArrayOutputStream();
	
	private boolean isError;
	
	public LogOutputStream(boolean isError) {
		this.isError = isError;
	}
	
	@Override
	public void write(int b) throws IOException {
		if (b == '\n') {
			// Bytes decode with the platform default charset, and text after the last newline
			// stays in the buffer because nothing else writes it out.
			String s = new String(bos.toByteArray());
			if (isError) {
				DebugMessage.println(s, 2);
			} else {
				DebugMessage.println(s);
			}
			bos = new ByteArrayOutputStream();
		} else {
			bos.write(b);
		}
	}

}
