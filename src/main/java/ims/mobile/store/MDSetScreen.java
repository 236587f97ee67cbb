/*
 * Named values of one screen plus the time it was built; AnswersStorage turns them into "#screen"
 * and "#name" entries.
 */
package ims.mobile.store;

import ims.mobile.common.SystemClock;

import java.util.HashMap;

public class MDSetScreen {
	public String screenId;
	public long time;
	
	public HashMap<String, Object> content = new HashMap<String, Object>();

	public MDSetScreen(String screenId) {
		this.screenId = screenId;
		time = SystemClock.currentTimeMillis();
	}
}
