/*
 * Pairs an id with a label resolved per locale through MLString and a sequence number, which stays
 * 0 because no method here sets it.
 */
package ims.mobile.quest;

import ims.mobile.common.MLString;

import java.util.Locale;

public class MDSubQuest
{
    private String id;
    private MLString txt;
    protected int sequence;
    
    public MDSubQuest(String id, String txt)
    {
        this.id = id; 
        this.txt = new MLString(txt);
    }

    public String getId()
    {
        return id;
    }

    public String getTxt(Locale lang)
    {
        return txt.getText(lang);
    }
    
    public int getSequence()
    {
        return sequence;
    }    
}
