/*
 * Checked exception carrying only a message; the deprecated constructor ignores its ScriptJavaCall
 * argument.
 */
package ims.mobile.script;

@SuppressWarnings("serial")
public class ScriptRunException extends Exception{

	@Deprecated
	public ScriptRunException(ScriptJavaCall scriptJavaCall, String message) {
		super(message);
	}
	
	public ScriptRunException(String message) {
		super(message);
	}

}
