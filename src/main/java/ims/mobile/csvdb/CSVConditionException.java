/*
 * Checked exception raised when a row condition cannot be parsed, for example because of
 * unbalanced quotes or parentheses.
 */
package ims.mobile.csvdb;

@SuppressWarnings("serial")
public class CSVConditionException extends Exception {
	public CSVConditionException() {super();}
	public CSVConditionException(final String s) {super(s);}
	public CSVConditionException(final Throwable cause) {super(cause);}
	public CSVConditionException(final String s, final Throwable cause) {super(s,cause);}
}
