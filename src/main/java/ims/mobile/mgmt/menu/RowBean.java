/*
 * Plain holder for one menu row's icon resource id, title and two texts, filled by MainMenu.
 */
package ims.mobile.mgmt.menu;

public class RowBean {
	public String title;
	public String smallTxt;
	public String txt;
	public int icon;

	public RowBean() {

	}

	public RowBean(int icon, String title, String smallTxt, String txt) {
		this.icon=icon;
		this.title = title;
		this.txt = txt;
		this.smallTxt = smallTxt;
	}
}
