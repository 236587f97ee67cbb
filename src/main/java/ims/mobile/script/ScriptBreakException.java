/*
 * Exception carrying a message and a single-character status, read back through getStatus.
 */
package ims.mobile.script;

@SuppressWarnings("serial")
public class ScriptBreakException extends Exception{
	private char status;

	public ScriptBreakException(String message, char status) {
		super(message);
		this.status=status;
	}

	public char getStatus() {
		return status;
	}
	
	

}
