/*
 * Script run exception whose message is "Not implemented " plus the given method name.
 */
package ims.mobile.script;

public class NotImplementedException extends ScriptRunException {
	public NotImplementedException(String method){
		super("Not implemented " + method);
	}
}
