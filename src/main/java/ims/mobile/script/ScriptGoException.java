/*
 * Exception with no message that carries an innerId and a goQuestId, returned unchanged by its
 * getters.
 */
package ims.mobile.script;

@SuppressWarnings("serial")
public class ScriptGoException extends Exception {

	private String innerId;
	private String goQuestId;

	public ScriptGoException(String innerId, String goQuestId) {
		this.innerId=innerId;
		this.goQuestId=goQuestId;
	}

	public String getInnerId() {
		return innerId;
	}

	public String getGoQuestId() {
		return goQuestId;
	}
	
	

}
