/*
 * Sorted integer set backed by a TreeSet that converts to and from compact range text such as
 * "1-3,5". toString collapses runs of consecutive values into from-to; fromString finds number or
 * number-range tokens with RE and adds every value of each.
 */
package ims.mobile.common;

import java.io.Serializable;
import java.util.Iterator;
import java.util.TreeSet;

public class RangeSet implements Serializable {
	private static final long serialVersionUID = 6588924286631978810L;

	private TreeSet<Integer> elements;

	public RangeSet() {
		elements = new TreeSet<Integer>();
	}

	public void add(int elem) {
		elements.add(elem);
	}

	/**
	 * Both ends inclusive; from greater than to adds nothing.
	 */
	public void add(int from, int to) {
		for (int i = from; i <= to; i++)
			elements.add(i);
	}

	public void remove(int elem) {
		elements.remove(elem);
	}

	public void remove(int from, int to) {
		for (int i = from; i <= to; i++)
			elements.remove(i);
	}

	public boolean contains(Object o) {
		return elements.contains(o);
	}

	public Iterator<Integer> iterator() {
		return elements.iterator();
	}

	public int size() {
		return elements.size();
	}

	@Override
	public String toString() {
		String ret = "";
		Integer prev = null;
		Iterator<Integer> i = iterator();
		while (i.hasNext()) {
			Integer elem = i.next();
			if (prev == null) {
				prev = elem;
				ret += elem;
			} else {
				// Traced for {1,2,3,5}: "1", then 2 gives "1-", 3 keeps it open, 5 closes it to
				// "1-3" and appends ",5".
				if (elem == (prev + 1)) {
					prev = elem;
					if (!ret.endsWith("-"))
						ret += "-";
				} else {
					if (ret.endsWith("-"))
						ret += prev;
					prev = elem;
					ret += "," + elem;
				}
			}
		}

		// Closes a run still open at the end, e.g. {1,2} gives "1-2".
		if (prev != null && ret.endsWith("-"))
			ret += prev;

		return ret;
	}

	static public RangeSet fromString(String str) {
		RangeSet rs = new RangeSet();
		try {
			// Group 1 is the start, group 3 the optional end; any non-digit separators are skipped
			// by find.
			RE re = new RE("(\\d+)(-(\\d+))?");
			int pos = 0;
			while (re.match(str, pos)) {
				int from = Utils.StrToInt(re.getParen(1));
				int to = Utils.StrToInt((re.getParen(3) == null) ? re
						.getParen(1) : re.getParen(3));
				for (int i = from; i <= to; i++) {
					rs.add(i);
				}
				// Resumes after the whole match; a token like "5-3" adds nothing.
				pos = re.getParenEnd(0);
			}
		} catch (Exception e) {
			// Values added before the failure are kept in the returned set.
			DebugMessage.println(e);
		}

		return rs;
	}
}
