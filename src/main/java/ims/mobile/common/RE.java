/*
 * Thin wrapper over java.util.regex with a stateful matcher: each match call replaces it, and the
 * getParen accessors read groups of the latest find, so they belong after a match that returned
 * true.
 */
package ims.mobile.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RE {
	public static final int MATCH_CASEINDEPENDENT=Pattern.CASE_INSENSITIVE;;
	
	Pattern pattern;
	Matcher matcher;
	
	public RE(String pattern) {
		this.pattern=Pattern.compile(pattern);
	}
	public RE(String pattern, int flags) {
		this.pattern=Pattern.compile(pattern, flags);
	}
	
	public boolean match(String str) {
		matcher=pattern.matcher(str);
		return matcher.find();
	}
	
	public boolean match(String str, int pos) {
		matcher=pattern.matcher(str);
		return matcher.find(pos);
	}
	
	public String getParen(int idx) {
		return matcher.group(idx);
	}
	
	public int getParenStart(int idx) {
		return matcher.start(idx);
	}

	public int getParenEnd(int idx) {
		return matcher.end(idx);
	}
	public int getParenCount() {
		// Includes group 0, the whole match: "(a)(b)" gives 3.
		return matcher.groupCount()+1;
	}
}
