/*
 * Checked exception thrown when synchronisation is cancelled, with a fixed message.
 */
package ims.mobile.synchro;

public class SynchroCancelException extends Exception {

	public SynchroCancelException() {
		super("Synchronization cancelled");
	}
}
