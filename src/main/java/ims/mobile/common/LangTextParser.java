/*
 * Handles text that holds several translations as <LC.lang>...</LC.lang> sections. xmlToHashMap
 * splits such text into a map from language tag to text, hashMapToXml joins a map back, and
 * getTextForLocale picks one entry. The map is a LinkedHashMap, so section order is kept and
 * getDefault can read the first language. Text without sections is stored under the English tag,
 * so plain strings round-trip unchanged.
 */
package ims.mobile.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

public class LangTextParser {

	public static Locale DEFAULT_LANG = Locale.ENGLISH;

	public static Locale getDefault(HashMap<String, String> tl) {
		Locale ret = null;
		Iterator<String> itr = tl.keySet().iterator();
		if (itr.hasNext()) {
			String lng = itr.next();
			String cty = null;
			// "de_at" splits into language "de" and country "at"; an empty map gives null.
			int pos = lng.indexOf('_');
			if (pos != -1) {
				cty = lng.substring(pos + 1);
				lng = lng.substring(0, pos);
			}
			
			ret = cty == null ? new Locale(lng) : new Locale(lng, cty);
		}
		return ret;
	}
	
	public static HashMap<String, String> xmlToHashMap(String xml) {
		HashMap<String, String> ret = new LinkedHashMap<String, String>();
		
		try {
			// Matches tags such as <LC.en> or <LC.en_us>, in either letter case.
			RE parser = new RE("<LC\\.([a-z]{2,2}(_[a-z]{2,2})?)>", RE.MATCH_CASEINDEPENDENT);

			if (parser.match(xml)) { // multi-language
				String lang;
				String endTag;
				int end;
				// Each pass finds the next opening tag from pos, takes the text up to its matching
				// closing tag and resumes after that closing tag, so
				// "<LC.en>Hi</LC.en><LC.de>Hallo</LC.de>" gives en=Hi and de=Hallo.
				for (int pos = 0; parser.match(xml, pos); pos = end + endTag.length()) {
					lang = parser.getParen(1);
					endTag = "</LC." + lang + ">";
					end = xml.indexOf(endTag, parser.getParenEnd(1));
					// The +1 skips the '>' after the language. If the closing tag is missing, end
					// is -1, substring throws, and the catch adds the whole input under English.
					ret.put(lang, xml.substring(parser.getParenEnd(1) + 1, end));
				}
			} else {
				ret.put(DEFAULT_LANG.toString(), xml);
			}

		} catch (Exception e) {
			DebugMessage.println(e.getMessage() + " " + xml, 3);
			ret.put(DEFAULT_LANG.toString(), xml);
		}
		
		return ret;
	}
	
	public static String hashMapToXml(HashMap<String, String> hm) {
		String ret;
		// A single entry keyed null or keyed by English is written as bare text; an empty map
		// reaches the loop and yields an empty string.
		if (hm.size() == 1 && hm.keySet().iterator().next() == null) { // non-multi 
			ret = hm.values().iterator().next().toString();
		} else if (hm.size() == 1 && hm.keySet().iterator().next().equals(DEFAULT_LANG.toString())) {
			ret = hm.values().iterator().next().toString();
		} else {
			StringBuffer ret2 = new StringBuffer();
			Iterator<String> itr = hm.keySet().iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				if (key != null) {
					ret2.append("<LC." + key + ">" + hm.get(key) + "</LC." + key + ">"); 
				}
			}
			return ret2.toString();
		}
		
		return ret;
	}
	
	public static String getTextForLocale(HashMap<String, String> tl, Locale locale) {
		// Falls back to the English entry and then to the first entry; on an empty map that last
		// step throws NoSuchElementException.
		String ret = tl.get(locale == null ? null : locale.toString());
		if (ret == null) {
			if (tl.containsKey(DEFAULT_LANG.toString())) {
				ret = tl.get(DEFAULT_LANG.toString());
			} else {
				ret = tl.values().iterator().next();
			}
		}
		return ret;
	}
	
	public static String getTextForLocale(String xml, Locale locale) {
		HashMap<String, String> hm = xmlToHashMap(xml);
		return getTextForLocale(hm, locale);
	}
	
	
}
