/*
 * Builds a folder for one loop element: the loop id is put in front of its id, "L" plus the
 * sequence goes in front of its inner id, and parent, random-items flag and level come from the
 * base folder.
 */
package ims.mobile.quest;

public class MDVirtFolder extends MDFolder
{
    private MDLoopElem loop;
    private MDItem base;

    public MDVirtFolder(MDFolder base, MDLoopElem loop)
    {
        super(new MDItem(base));
        this.loop = loop;
        this.base = base;
        this.setId(MDVirtItem.getId(base.getId(), loop));
        this.setInnerId("L" + loop.sequence + this.getInnerId());
        parentId = base.parentId;
        this.setRandItems(base.isRandItems());
        this.setLevel(base.getLevel());
    }
}
