/*
 * Public fields hold an error's code, message and trace text.
 */
package ims.mobile.synchro;

public class XmlException {
	public String code;
	public String message;
	public String trace;
}
