/*
 * An MDAnswer whose fourth constructor argument is always empty.
 */
package ims.mobile.quest;

public class MDOtherAnswer extends MDAnswer
{

    public MDOtherAnswer(String answerId, int code, String txt)
    {
        super(answerId, code, txt, "");
    }    
}
