/*
 * Unchecked exception whose message is the inner id of the question behind the given
 * AbstractQuest.
 */
package ims.mobile.common;

import ims.mobile.ctrls.AbstractQuest;

public class OneOtherException extends java.lang.IllegalArgumentException {

    public OneOtherException(AbstractQuest quest) {
        super(quest.getQuestion().getInnerId());
    }
}
