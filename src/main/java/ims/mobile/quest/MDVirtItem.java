/*
 * Builds per-loop-element instances of a questionnaire item and decodes the ids they carry. The
 * constructor puts the loop id and '_' in front of the item id and "L" plus the loop sequence in
 * front of the inner id, and does the same for each question. Virtual items can wrap other virtual
 * items, and the instance methods walk the base links of that chain. The static parsers split such
 * ids apart with regular expressions and return null when an id does not match.
 */
package ims.mobile.quest;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.RE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class MDVirtItem extends MDItem
{
    private MDLoopElem loop;
    private MDItem base;

    public MDVirtItem(MDItem base, MDLoopElem loop)
    {
        // The questions are rebuilt below, so each instance holds its own MDQuestion objects with
        // ids tied to this loop.
        super(new MDItem(base));
        this.loop = loop;
        this.base = base;
        this.setId(getId(base.getId(), loop));
        this.setInnerId("L" + loop.sequence + this.getInnerId());
        this.parentId = base.getParentId();
        DebugMessage.println("new Virt item " + base.getId() + " (" + base.getInnerId() + ") " + loop.getId() + " " + base.getQuestionsLen());
        ArrayList<MDQuestion> temp = new ArrayList<MDQuestion>();
        MDQuestion copy[] = base.getQuestions();
        for(int i = 0; i < copy.length; i ++)
        {
            MDQuestion q = new MDQuestion(copy[i]);
            q.setQuestId(getId(q.getQuestId(), loop));
            q.setInnerId("L" + loop.sequence + q.getInnerId());
            temp.add(q);
        }
        this.setQuestions(temp.toArray(new MDQuestion[0]));
    }
    
    public MDItem getBase()
    {
        return base;
    }
    
    public MDLoopElem getLoopElem()
    {
        return loop;
    }
    
    /**
     * Level 1 is this item's own loop, and each higher level steps one base deeper. A level of
     * zero or less, or one deeper than the chain, throws IllegalArgumentException.
     */
    public MDLoopElem getLoopElem(int level)
    {
        if(level <= 0) throw new IllegalArgumentException();
        MDLoopElem loop;
        if(level == 1)
            loop = this.loop;
        else
        {
            if(base instanceof MDVirtItem == false)
               throw new IllegalArgumentException();
            MDVirtItem base = (MDVirtItem)this.base;
            loop = base.getLoopElem(level - 1);
        }
        return loop;
    }
    
    public MDLoopElem getLastLoop()
    {
        // Returns the loop attached where the base chain reaches a non-virtual item.
        return base instanceof MDVirtItem ? ((MDVirtItem)base).getLastLoop() : loop;
    }
    
    public int getLoopLevel()
    {
        return base instanceof MDVirtItem ? ((MDVirtItem)base).getLoopLevel() + 1 : 1;
    }
    
    public HashMap<String, String> getLoopVars(Locale lang)
    {
        HashMap<String, String> ret = new HashMap<String, String>();
        MDItem base = this;
        // Walks from this item inward with lower-cased keys, so when two loops share a name the
        // inner loop's value is written last and wins.
        while(base != null && base instanceof MDVirtItem)
        {
            MDVirtItem vi = (MDVirtItem)base;
            MDLoopElem le = vi.getLoopElem();
            Iterator<String> itr = le.getVarNames();
            while(itr.hasNext())
            {
                String name = itr.next();
                ret.put(name.toLowerCase(), le.getVar(name, lang));
            }
            base = vi.getBase();
        }
        return ret;
    }
    
    public static String getId(String baseId, MDLoopElem loop)
    {
        return loop.getId() + "_" + baseId;
    }
    
    public static String getLoopId(String id)
    {
        String ret;
        // The pattern is a four-character loop id, then any four-character ids each followed by
        // '_', then a 32-character tail. Group 1 is the outermost loop id, so "abcd_efgh_" plus 32
        // characters yields "abcd".
        RE re = new RE("^([0-9a-z]{4,4})_(([0-9a-z]{4,4}_)*[0-9a-z]{32,32})$", RE.MATCH_CASEINDEPENDENT);
        if(re.match(id))
            ret = re.getParen(1);
        else
            ret = null;
        return ret;
    }

    public static String getBaseScreenId(String id)
    {
        String ret;
        RE re = new RE("^([0-9a-z]{4,4})_(([0-9a-z]{4,4}_)*[0-9a-z]{32,32})$", RE.MATCH_CASEINDEPENDENT);
        // Group 2 removes only the outermost prefix, so the example above gives "efgh_" plus the
        // 32 characters.
        if(re.match(id))
            ret = re.getParen(2);
        else
            ret = null;
        return ret;
    }

    public static String getMainScreenId(String id)
    {
        String ret;
        // Group 4 is the bare 32-character tail with every loop prefix removed.
        RE re = new RE("^([0-9a-z]{4})_(([0-9a-z]{4}_)*([0-9a-z]{32}))$", RE.MATCH_CASEINDEPENDENT);
        if(re.match(id))
            ret = re.getParen(4);
        else
            ret = null;
        return ret;
    }

    public static String getLoopInnerId(String id)
    {
        String ret;
        // Inner ids look like "L2L1q5"; group 1 gives "L2", and getBaseScreenInnerId returns
        // "L1q5".
        RE re = new RE("^(L\\d+)((L\\d+)*q\\d+)$", RE.MATCH_CASEINDEPENDENT);
        if(re.match(id))
            ret = re.getParen(1);
        else
            ret = null;
        return ret;
    }

    public static String getBaseScreenInnerId(String id)
    {
        String ret;
        RE re = new RE("^(L\\d+)((L\\d+)*q\\d+)$", RE.MATCH_CASEINDEPENDENT);
        if(re.match(id))
            ret = re.getParen(2);
        else
            ret = null;
        return ret;
    }
}
