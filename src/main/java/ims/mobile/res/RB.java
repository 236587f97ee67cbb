/*
 * Fills numbered placeholders in a template with caller arguments; each fixed-arity overload wraps
 * its arguments into an array and delegates to the array form.
 */
package ims.mobile.res;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.RE;

public class RB {
	public String get(String key, String arg0) {
		return get(key, new String[] {arg0});
	}

	public String get(String key, String arg0, String arg1) {
		return get(key, new String[] {arg0, arg1});
	}

	public String get(String key, String arg0, String arg1, String arg2) {
		return get(key, new String[] {arg0, arg1, arg2});
	}

	public String get(String key, String arg0, String arg1, String arg2,
			String arg3) {
		return get(key, new String[] {arg0, arg1, arg2, arg3});
	}

	/**
	 * Builds the result left to right from pos. It copies the text before each hit re reports,
	 * then inserts args at the number in paren 1, or keeps the hit text when that number is at or
	 * past args.length. Any exception, such as null args once a hit is seen, is logged and the
	 * untouched key is returned.
	 */
	public String get(String key, String[] args) {
		try {
			String txt = key;
			String ret = "";
			RE re = new RE("\\$([0-9]+)");
			int pos = 0;
			while(re.match(txt, pos)) {
				ret += txt.substring(pos, re.getParenStart(0));
				int index = Integer.parseInt(re.getParen(1));
				if(index >= args.length) {
					ret += re.getParen(0);
				} else {
					ret += args[index];
				}
				pos = re.getParenEnd(0);
			}
			return ret + txt.substring(pos);
		} catch(Exception e) {
			DebugMessage.println(e);
			return key;
		}
	}
}
