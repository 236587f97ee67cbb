/*
 * An MDAnswer built from id, code and text, with an empty final argument.
 */
package ims.mobile.quest;

public class MDSepAnswer extends MDAnswer
{
    public MDSepAnswer(String id, int code, String text)
    {
        super(id, code, text, "");
    }
}
