package ims.mobile.common;

import ims.mobile.ctrls.AbstractQuest;

/**
 * Exception to indicate that question is excluded
 *
 */
public class ExcludeException extends IllegalArgumentException {

	public ExcludeException(AbstractQuest q) {
		// The exception message is the question's inner id.
		super(q.getQuestion().getInnerId());
	}
}
