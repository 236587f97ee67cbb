/*
 * Checked exception raised when a query lacks a valid SELECT list or WHERE clause.
 */
package ims.mobile.csvdb;

@SuppressWarnings("serial")
public class CSVQueryException extends Exception {
	public CSVQueryException() {super();}
	public CSVQueryException(final String s) {super(s);}
	public CSVQueryException(final Throwable cause) {super(cause);}
	public CSVQueryException(final String s, final Throwable cause) {super(s,cause);}
}
