/*
 * Checked exception carrying a user-facing message, including server-reported errors.
 */
package ims.mobile.synchro;

public class ClientMessageException extends Exception {

	public ClientMessageException(String message) {
		super(message);
	}
}
