/*
 * Holds one loop element: its id, its 1-based sequence within the loop, and named text variables
 * kept as MLString and read per locale.
 */
package ims.mobile.quest;

import ims.mobile.common.MLString;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class MDLoopElem
{
    private String id = null;
    private HashMap<String, MLString> vars = new HashMap<String, MLString>();
    /**
     * Set by MDLoop.addLoopElem; 0 until then.
     */
    public int sequence = 0;
        
    public MDLoopElem(MDLoopElem c)
    {
        this.sequence = c.sequence;
        this.id = c.id;
        // The map is new, but the MLString values are shared with c, so setVar on an existing name
        // changes both.
        this.vars = new HashMap<String, MLString>(c.vars);
    }
    
    public MDLoopElem(String id)
    {
        this.id = id;
    }
    
    public String getId()
    {
        return id;
    }
    
    public Iterator<String> getVarNames()
    {
        return vars.keySet().iterator();
    }
    
    public String getVar(String varName, Locale locale)
    {
        MLString ret = vars.get(varName);
        return ret == null ? null : ret.getText(locale);
    }
    
    public void setVar(String varName, String text)
    {
        MLString ret = vars.get(varName);
        // An unknown name first gets an empty MLString, so setVar always ends with the name
        // present.
        if (ret == null)
            vars.put(varName, (ret = new MLString("")));
        ret.setText(text);
    }
    
    /**
     * Matches ids case-sensitively, unlike MDLoop.getLoop; -1 when absent.
     */
    protected static int getIndexOf(MDLoopElem[] elems, MDLoopElem elem)
    {
        for (int i = 0; i < elems.length; i ++)
            if (elems[i].id.equals(elem.id))
                return i;
        return -1;
    }
}
