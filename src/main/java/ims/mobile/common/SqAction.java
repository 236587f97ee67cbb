/*
 * Pairs a sub-question with an optional answer; its identity is the text
 * "subquestionId-answerCode" ("-null" without an answer), which equals and hashCode both use, so
 * instances work as hash keys.
 */
package ims.mobile.common;

import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDSubQuest;

public class SqAction {
    private MDSubQuest sq;
    private MDAnswer ans;
    
    public SqAction(MDSubQuest sq, MDAnswer ans) {
        this.sq=sq;
        this.ans=ans;
    }
    
    public MDAnswer getAns() {
        return ans;
    }
    /**
     * Changing the answer changes the hash code, so do it only while the instance is not held in a
     * hash-based collection.
     */
    public void setAns(MDAnswer ans) {
        this.ans = ans;
    }
    public MDSubQuest getSq() {
        return sq;
    }
    
    @Override
    public boolean equals(Object obj) {
        // Any object whose toString matches counts as equal, even one that is not an SqAction.
        return obj.toString().equals(this.toString()) ? true : super.equals(obj);
    }
    
    @Override
    public String toString() {
        return sq.getId()+"-"+(ans==null ? null : ans.getCode());
    }
    
    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
