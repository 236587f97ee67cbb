/*
 * Unchecked exception carrying, as its message, the inner id of the given AbstractQuest's
 * question.
 */
package ims.mobile.common;

import ims.mobile.ctrls.AbstractQuest;

public class OtherException extends java.lang.IllegalArgumentException {

	public OtherException(AbstractQuest quest) {
		super(quest.getQuestion().getInnerId());
	}
}
