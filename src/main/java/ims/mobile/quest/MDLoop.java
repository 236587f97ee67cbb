/*
 * Serves a folder's child screens once per loop element, wrapping each base screen in a virtual
 * item tied to that element. Lookups by id, inner id or question id first try the plain children,
 * then split the id into a base part and a loop part and wrap the base screen found. getVirtItem
 * builds the wrappers, caches them, and places each repetition's sequence one block further on per
 * element. Navigation runs one pass through the children for the current element, then moves on to
 * the next element in the order kept in the shared order table. getElemsInOrder fills in that
 * table and writes it back. setSequence stores the block length in seqSize; until it has run, the
 * full item store length is used instead.
 */
package ims.mobile.quest;

import android.content.res.Resources;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

public class MDLoop extends MDFolder
{
    /**
     * Static, so it applies to every loop at once; when false, getVirtItem skips cache lookups but
     * still stores each wrapper it builds.
     */
    private static boolean useCache = true;
    
    /**
     * Loop elements in declared order; addLoopElem and setLoopElements replace the whole array
     * instead of changing it in place.
     */
    private MDLoopElem[] elem = new MDLoopElem[0];
    private boolean randElems = false;
    /**
     * Number of sequence slots taken by one pass through the children; -1 means not yet set, and
     * sequence maths then uses the full store length.
     */
    protected int seqSize = -1;
    
    /**
     * Wrapper cache keyed by loop element id, "_", then base item id; not serialized.
     */
    private transient HashMap<String, MDItem> virtItems = new HashMap<String, MDItem> ();
    
    public MDLoop(MDItem item)
    {
        super(item);
        type = 'L';
    }
    
    /**
     * Each loop element is copied into a new MDLoopElem, so later sequence changes on the copy's
     * elements do not reach the source loop.
     */
    public MDLoop(MDLoop loop)
    {
        super(loop);
        type = 'L';
        this.randElems = loop.randElems;
        ArrayList<MDLoopElem> le = new ArrayList<MDLoopElem>();
        for (int l = 0; l < loop.getLoopCount(); l ++)
        {
            MDLoopElem xle = loop.getLoopElements()[l];
            le.add(new MDLoopElem(xle));
        }
        setLoopElements(le.toArray(new MDLoopElem[0]));
    }
    
    public MDLoop(String folderId, String innerId)
    {
        super(folderId, innerId);
        type = 'L';
    }
    
    public int getSeqSize()
    {
        return seqSize;
    }
    
    protected void setSeqSize(int seqSize)
    {
        this.seqSize = seqSize;
    }
    

    public boolean isRandElems()
    {
        return randElems;
    }

    public void setRandElems(boolean randElem)
    {
        this.randElems = randElem;
    }

    public int getLoopCount()
    {
        return elem.length;
    }
    
    public MDLoopElem[] getLoopElements()
    {
        return elem;
    }
    
    protected void setLoopElements(MDLoopElem[] elem)
    {
        this.elem = elem;
    }
    
    /**
     * Case-insensitive match on the element id; the first match wins and null means none.
     */
    public MDLoopElem getLoop(String id)
    {
        for (int i = 0; i < elem.length; i ++)
            if (elem[i].getId().equalsIgnoreCase(id))
                return elem[i];
        return null;
    }
    
    /**
     * Rebuilds the array one slot longer and gives the new element its 1-based position as
     * sequence, e.g. the third element added gets 3.
     */
    public void addLoopElem(MDLoopElem e)
    {
        ArrayList<MDLoopElem> temp = new ArrayList<MDLoopElem>(Arrays.asList(elem));
        temp.add(e);
        elem = temp.toArray(new MDLoopElem[0]);
        e.sequence = elem.length;
    }
    
    @Override
    public MDItem getItem(String id)
    {
        // Real children win; only an id that MDVirtItem can split into a base screen id and a loop
        // id reaches the virtual path below.
        MDItem ret = super.getItem(id);
        if (ret != null)
            return ret;
        
        String baseId = MDVirtItem.getBaseScreenId(id);        
        if (baseId != null)
        {
            String loopId = MDVirtItem.getLoopId(id);
            MDLoopElem loop = getLoop(loopId);
            if (loop == null)
                return null;
            ret = super.getItem(baseId);
            if (ret == null)
                return null;
            // A base screen directly under this loop gets this loop's id as parent; a deeper one
            // gets the virtual id of its own parent for the same element.
            return getVirtItem(ret, loop, getId().equals(ret.parentId) ? getId() : MDVirtItem.getId(ret.getParentId(), loop));
        }

        return null;
    }

    public static boolean isUseCache()
    {
        return useCache;
    }
    
    public static void setUseCache(boolean useCache)
    {
        MDLoop.useCache = useCache;
    }
    
    /**
     * Returns the wrapper of base for one loop element, reusing a cached one when caching is on.
     * Folders are wrapped recursively, so their children are wrapped and cached too.
     */
    private MDItem getVirtItem(MDItem base, MDLoopElem loop, String parentId)
    {
        String key = loop.getId() + "_" + base.getId();
        MDItem xvi = null;
        if (isUseCache())
            xvi = virtItems.get(key);
        if (xvi != null)
            return xvi;
        if (base instanceof MDLoop)
        {
            MDLoop xl = (MDLoop)base;
            xvi = new MDVirtLoop(xl, loop);
            // The repetition for element n moves n-1 blocks past the base, e.g. base sequence 12,
            // element sequence 3 and seqSize 5 give 12 + 2*5 = 22.
            xvi.sequence = (base.sequence) + (loop.sequence - 1)*(getSeqSize() == -1 ? super.getAllStore().length : getSeqSize());
            if (parentId != null)
                xvi.setParentId(parentId);
            // Children of a nested loop are wrapped as MDVirtMaper rather than through
            // getVirtItem, and they take the new virtual loop's id as parent.
            ArrayList<MDItem> temp = new ArrayList<MDItem>();
            for (int f = 0; f < xl.getItemsLen(); f ++)
            {
                MDItem xs = xl.getItem(f);
                MDItem add = new MDVirtMaper(xs, loop);
                add.setParentId(xvi.getId());
                temp.add(add);
            }
            ((MDVirtLoop)xvi).setItems(temp.toArray(new MDItem[0]));

            // The nested loop gets its own copies of its elements, so the wrapper has its own
            // inner element list.
            ArrayList<MDLoopElem> le = new ArrayList<MDLoopElem>();
            for (int l = 0; l < xl.getLoopCount(); l ++)
            {
                MDLoopElem xle = xl.getLoopElements()[l];
                le.add(new MDLoopElem(xle));
            }
            ((MDVirtLoop)xvi).setLoopElements(le.toArray(new MDLoopElem[0]));
        }
        else if (base instanceof MDFolder)
        {
            MDFolder xf = (MDFolder)base;
            xvi = new MDVirtFolder(xf, loop);
            xvi.sequence = (base.sequence) + (loop.sequence - 1)*(getSeqSize() == -1 ? super.getAllStore().length : getSeqSize());
            if (parentId != null)
                xvi.setParentId(parentId);
            ArrayList<MDItem> temp = new ArrayList<MDItem>();
            for (int f = 0; f < xf.getItemsLen(); f ++)
            {
                // Recursing here wraps and caches each child of the folder for the same element,
                // with the virtual folder as parent.
                MDItem add = getVirtItem(xf.getItem(f), loop, xvi.getId());
                temp.add(add);
            }
            ((MDVirtFolder)xvi).setItems(temp.toArray(new MDItem[0]));
        }
        else if (base instanceof MDVirtMaper)
        {
            // mapped items are not cached
            MDVirtMaper xvm = (MDVirtMaper)base;
            // The mapper builds its own wrapper and keeps its own parent id; the early return
            // below keeps these out of virtItems.
            xvi = xvm.getVirtItem(base, loop);
            xvi.setParentId(xvm.getParentId());
            xvi.sequence = (base.sequence) + (loop.sequence - 1)*(getSeqSize() == -1 ? super.getAllStore().length : getSeqSize());
            return xvi;
        }
        else //simple item
        {
            if (xvi == null)
            {
                xvi = new MDVirtItem(base, loop);                
                xvi.sequence = (base.sequence) + (loop.sequence - 1)*(getSeqSize() == -1 ? super.getAllStore().length : getSeqSize());
                if (parentId != null)
                    xvi.setParentId(parentId);
            }
        }
        // Loop, folder and simple item wrappers are all stored here, even when caching is off.
        virtItems.put(key, xvi);
        return xvi;
    }
    
    /**
     * For virtual items, steps within the base children and, at the end of a pass, wraps around to
     * the first base screen (or the last when going back) of the next element in order.
     */
    @Override
    public MDItem getNextPrevScreen(MDItem item, boolean next, Hashtable<String, String> order) throws Resources.NotFoundException
    {
        if (item == null)
        {
            // With no current item, the first element is paired with the first base screen, or the
            // last with the last when going back. This wrapper is built directly and is not
            // cached.
            MDLoopElem elem = getNextPrev(null, next, order);
            MDItem nps = super.getNextPrevScreen(null, next, order);
            if (elem == null || nps == null) return null;
            return new MDVirtItem(nps, elem);
        }
        else if (item instanceof MDVirtItem)
        {
            MDVirtItem vi = (MDVirtItem)item;
            MDItem nps = super.getNextPrevScreen(vi.getBase(), next, order);
            if (nps == null) //loop end, get loopElement under current loopElement, and get baseScreen from start
            {
                nps = super.getNextPrevScreen(null, next, order);
                // vi's own element instance is passed, since getNextPrev finds the current element
                // by identity; no further element ends the whole loop with null.
                MDLoopElem elem = getNextPrev(vi.getLoopElem(), next, order);
                if (elem == null)
                    return null;
                return getVirtItem(nps, elem, getId());
            }
            
            // Still inside the same pass, so the element stays the same and only the base screen
            // moves.
            MDLoopElem elem = vi.getLoopElem();
            return getVirtItem(nps, elem, getId().equals(nps.parentId) ? getId() : MDVirtItem.getId(nps.getParentId(), elem));
        }
        else
            return super.getNextPrevScreen(item, next, order);
    }
    
    /**
     * Returns the element after (or before) src in the current order. With src null it returns the
     * first or last element, and past either end, or when src is not in the order, it returns
     * null.
     */
    public MDLoopElem getNextPrev(MDLoopElem src, boolean next, Hashtable<String, String> order)
    {
        MDLoopElem elem = null;
        MDLoopElem[] ordered = getElemsInOrder(order);
        if (ordered.length == 0) return null;
        if (src == null)
        {
            elem = next ? ordered[0] : ordered[ordered.length - 1]; 
            return elem;
        }
        ArrayList<MDLoopElem> temp = new ArrayList<MDLoopElem>(Arrays.asList(ordered));
        // MDLoopElem does not override equals, so src must be the same instance as an entry in
        // ordered; a copy is not found.
        int index = temp.indexOf(src);
        if (index != -1)
        {
            if (next && index < ordered.length - 1)
                elem = ordered[index + 1];
            else if (!next && index > 0)
                elem = ordered[index - 1];
        }
        
        return elem;
    }
    
    public MDLoopElem[] getElemsInOrder(Hashtable<String, String> order)
    {
        // No order table means declared order, and nothing is written back.
        if (order == null) return elem;
        String rand = order.get("ELEM_" + getId());
        // Declared order is also used when no order is stored and the loop is not randomized.
        if (rand == null && !isRandElems()) return elem;
        // The stored order is a semicolon-separated list of element ids.
        ArrayList<String> randList = (rand == null ? new ArrayList<String>() : Utils.extractValues(rand, ";"));
        
        ArrayList<String> notExist = new ArrayList<String>();
        int i;
        for (i = 0; i < elem.length; i ++)
            if (!randList.contains(elem[i].getId()))
                notExist.add(elem[i].getId());
        
        // Ids missing from the stored list are passed through ran and added to the end. For
        // example, with elements A, B, C and stored "B", the result could be "B;C;A".
        if (notExist.size() > 0)
        {
            notExist = ran(notExist);
            if (randList.size() > 0)
                DebugMessage.println("Some elems not found in order for " + getId() + " " + notExist, 3);
            randList.addAll(notExist);
            DebugMessage.println("Setting new random order for folder " + getId() + " " + randList, 1);
            // Writing the completed list back makes later calls with the same table return the
            // same order instead of drawing again.
            order.put("ELEM_" + getId(), Utils.arrayToStr(randList.toArray(new String[0]), ";"));
        }
        ArrayList<MDLoopElem> ret = new ArrayList<MDLoopElem>();
        for (i = 0; i < randList.size(); i ++)
        {
            String id = randList.get(i);
            // Ids are resolved through getLoop, so they match case-insensitively.
            MDLoopElem elem = getLoop(id);
            ret.add(elem);
        }
        return ret.toArray(new MDLoopElem[0]);
    }
    
    /**
     * When the folder lookup fails, finds the screen for the inner id, virtual ones included, then
     * the question on it whose inner id matches case-insensitively.
     */
    @Override
    public MDQuestion getQuestForInnerId(String innerId) {
        MDQuestion ret = super.getQuestForInnerId(innerId);
        if (ret != null)
            return ret;
        
        MDItem item = getScreenForInnerId(innerId);
        if (item != null) 
        {
            for(MDQuestion q : item.getQuestions()) 
            {
                if (q.innerId.equalsIgnoreCase(innerId))
                    return q;
            }
        }
        
        return null;
    }
    
    @Override
    public MDItem getScreenForInnerId(String innerId)
    {
        MDItem ret = super.getScreenForInnerId(innerId);
        if (ret != null)
            return ret;
        
        String baseId = MDVirtItem.getBaseScreenInnerId(innerId);        
        if (baseId != null)
        {
            String loopInnerId = MDVirtItem.getLoopInnerId(innerId);
            // The loop part, minus its first character, is a 1-based position in declared element
            // order, so a loop part ending in 3 picks elem[2].
            int loopIdx = Utils.StrToInt(loopInnerId.substring(1)) - 1;
            // Out-of-range positions, including a zero or negative number, give null instead of an
            // exception.
            if (loopIdx < 0 || loopIdx >= elem.length)
                return null;
            MDLoopElem loop = elem[loopIdx];
            if (loop == null) 
                return null;
            ret = super.getScreenForInnerId(baseId);
            if (ret == null)
                return null;
            return getVirtItem(ret, loop, getId().equals(ret.parentId) ? getId() : MDVirtItem.getId(ret.getParentId(), loop));
        }

        return null;
    }
    
    @Override
    public MDItem getScreenForQuestId(String questId)
    {
        MDItem ret = super.getScreenForQuestId(questId);
        if (ret != null)
            return ret;
        
        // Same split as getItem, but the base screen is found by question id.
        String baseId = MDVirtItem.getBaseScreenId(questId);        
        if (baseId != null)
        {
            String loopId = MDVirtItem.getLoopId(questId);
            MDLoopElem loop = getLoop(loopId);
            if (loop == null) 
                return null;
            ret = super.getScreenForQuestId(baseId);
            if (ret == null)
                return null;
            return getVirtItem(ret, loop, getId().equals(ret.parentId) ? getId() : MDVirtItem.getId(ret.getParentId(), loop));
        }

        return null;
    }
    
    @Override
    public int getQuestionsLen()
    {
        // Each element repeats every child question, e.g. 4 questions and 3 elements count as 12.
        return super.getQuestionsLen()*elem.length;
    }
    
    @Override
    public int getScreenLen()
    {
        // Screens are counted the same way: one pass times the element count.
        return super.getScreenLen()*elem.length;
    }
    
    @Override
    public int setSequence(int start)
    {
        // super numbers one pass and returns the next free value. The difference becomes seqSize,
        // and the loop reserves that many slots per element, e.g. start 10, super returns 15, 3
        // elements: seqSize 5, result 25.
        int beg = start;
        seqSize = super.setSequence(start) - beg;
        return start + seqSize*elem.length;
    }
    
    /**
     * A negative result means forItem was found, and its absolute value is forItem's sequence. A
     * positive result is the next free position after this loop.
     */
    @Override
    public int getSequence(MDItem forItem, int start, Hashtable<String, String> order)
    {        
        if (forItem instanceof MDVirtItem)
        {
            int beg = start;
            ArrayList<MDItem> screens = getScreensInOrder(order);
            for (int i = 0; i < screens.size(); i ++)
            {
                MDItem item = screens.get(i);
                if (item.getId().equals(((MDVirtItem)forItem).getBase().getId()))
                {
                    MDLoopElem xle = ((MDVirtItem)forItem).getLoopElem();
                    int looppos = MDLoopElem.getIndexOf(getElemsInOrder(order), xle);
                    // Position within the pass plus one block per earlier element in the current
                    // order, e.g. start 20, element at order index 2 and seqSize 5 give -(20 + 10)
                    // = -30.
                    return -(start + looppos*(seqSize == -1 ? super.getAllStore().length : seqSize));
                }
                if (item instanceof MDFolder)
                {
                    MDFolder folder = (MDFolder)item;
                    int ret = folder.getSequence(((MDVirtItem)forItem).getBase(), start, order);
                    // A nested folder also reports a match as a negative number; this adds the
                    // element's block offset to its magnitude.
                    if (ret < 0 && forItem instanceof MDVirtItem)
                    {
                        MDLoopElem xle = ((MDVirtItem)forItem).getLoopElem();
                        int looppos = MDLoopElem.getIndexOf(getElemsInOrder(order), xle);
                        return -(-ret + looppos*(seqSize == -1 ? super.getAllStore().length : seqSize));
                    }
                    // A positive result is already past the folder; subtracting one balances the
                    // increment below.
                    start = ret - 1;
                }            
                start ++;
            }
            // Base not found: the span one pass used, repeated for every element.
            return beg + (start - beg)*elem.length;
        }
        else
        {
            // Non-virtual items skip the whole loop: one block per element.
            return start + elem.length*(seqSize == -1 ? super.getAllStore().length : seqSize);
        }
    }
    
    /**
     * Wraps each direct child for one element, with this loop as parent, in child order.
     */
    public MDItem[] getScreens(MDLoopElem loop)
    {
        ArrayList<MDItem> temp = new ArrayList<MDItem>();
        for (int s = 0; s < getItemsLen(); s ++)
        {
            MDItem item = getItem(s);
            temp.add(getVirtItem(item, loop, getId()));
        }
        return temp.toArray(new MDItem[0]);
    }
    
    /**
     * Element-major listing in declared order: every screen for the first element, then every
     * screen for the next, with screens in nested folders flattened in.
     */
    @Override
    public MDItem[] getAllScreens()
    {
        ArrayList<MDItem> temp = new ArrayList<MDItem>();
        for (int l = 0; l < getLoopCount(); l ++)
        {
            MDLoopElem loop = getLoopElements()[l];
            for (int s = 0; s < getItemsLen(); s ++)
            {
                MDItem item = getItem(s);
                if (item instanceof MDFolder)
                {
                    MDFolder folder = (MDFolder)item;
                    MDItem[] all = folder.getAllScreens();
                    for (int a = 0; a < all.length; a ++)
                    {
                        // A screen from a nested folder gets the virtual id of its own parent for
                        // this element as parent.
                        MDItem xi = getVirtItem(all[a], loop, MDVirtItem.getId(all[a].getParentId(), loop));
                        temp.add(xi);
                    }
                }
                else
                    temp.add(getVirtItem(item, loop, getId()));
            }
        }
        return temp.toArray(new MDItem[0]);
    }
}
