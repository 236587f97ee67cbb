/*
 * Checked exception for failed server contact or failed date checks.
 */
package ims.mobile.synchro;

public class RemoteConnectException extends Exception {

	public RemoteConnectException(String message) {
		super(message);
	}
}
