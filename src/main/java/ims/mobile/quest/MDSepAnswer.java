package ims.mobile.quest;

/**
 * An answer built with an empty string as the fourth MDAnswer argument.
 */
public class MDSepAnswer extends MDAnswer
{
    public MDSepAnswer(String id, int scores, String text)
    {
        super(id, scores, text, "");
    }
}
