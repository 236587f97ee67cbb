/*
 * Checked exception that only carries an inner id string, read back through getInnerId.
 */
package ims.mobile.script;

public class NoAnswerException extends Exception {
	private String innerId;
	
	public NoAnswerException(String innerId){
		this.innerId=innerId;
	}
	
	public String getInnerId(){
		return innerId;
	}

}
