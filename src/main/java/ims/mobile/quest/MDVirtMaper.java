/*
 * Records the chain of loop elements that leads to an item: each mapper copies the list of a
 * mapper it wraps, then adds its own element.
 */
package ims.mobile.quest;

import java.util.ArrayList;

public class MDVirtMaper extends MDItem
{
    private ArrayList<MDLoopElem> loops = new ArrayList<MDLoopElem>();
    
    public MDVirtMaper(MDItem base, MDLoopElem loop)
    {
        super(base);
        if(base instanceof MDVirtMaper)
        {
            MDVirtMaper xvm = (MDVirtMaper)base;
            loops.addAll(xvm.loops);
        }
        loops.add(loop);
    }
    
    public MDItem getVirtItem(MDItem base, MDLoopElem loop)
    {
        MDItem xvi = new MDVirtItem(base, loop);
        // The wraps go from the last recorded loop back to the first, so the first recorded loop
        // ends up outermost and its id comes first.
        for(int l = loops.size() - 1; l >= 0; l --) 
        {
            MDLoopElem xle = loops.get(l);
            xvi = new MDVirtItem(xvi, xle);
        }
        
        return xvi;
    }
}
