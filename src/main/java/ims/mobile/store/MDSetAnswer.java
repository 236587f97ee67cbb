/*
 * One stored answer: an optional type code, a response string, a latency in seconds and a
 * timestamp taken at creation, which set and readAll overwrite.
 */
package ims.mobile.store;

import ims.mobile.common.SystemClock;

public class MDSetAnswer {
	public Integer code = null;
	public String response = null;
	public int latency = 0;
	public boolean isDyna = false;

	public long time = SystemClock.currentTimeMillis();

	public MDSetAnswer() {}

	public MDSetAnswer(Integer code, String response) {
		this.code = code;
		this.response = response;
	}

	public MDSetAnswer(Integer code, String response, Boolean isDyna) {
		this(code, response);
		this.isDyna = isDyna;
	}

	@Override
	public String toString() {
		return "code " + code + ", response " + response + ", latency " + latency;
	}
}
