/*
 * Contract for containers whose items are found by index or id, plus lookup of a screen by id.
 */
package ims.mobile.quest;

public interface MDScreenHolder
{
    public int getItemsLen();
    public MDItem getItem(int n);
    public MDItem getItem(String id);
    public void addItem(MDItem mdi);
    public MDItem getScreen(String id);
}
