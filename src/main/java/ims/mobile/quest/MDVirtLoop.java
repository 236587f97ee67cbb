/*
 * Builds a loop for one loop element: its id and inner id get the loop prefixes, and parent, both
 * random flags and level come from the base loop.
 */
package ims.mobile.quest;

public class MDVirtLoop extends MDLoop
{
    private MDLoopElem loop;
    private MDItem base;

    public MDVirtLoop(MDLoop base, MDLoopElem loop)
    {
        super(new MDItem(base));
        this.loop = loop;
        this.base = base;
        this.setId(MDVirtItem.getId(base.getId(), loop));
        this.setInnerId("L" + loop.sequence + this.getInnerId());
        parentId = base.getParentId();
        this.setRandElems(base.isRandElems());
        this.setRandItems(base.isRandItems());
        this.setLevel(base.getLevel());
    }
}
