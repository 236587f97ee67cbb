/*
 * Converts stored values to and from text so they can be saved alongside a numeric type code. A
 * value's code is its class's position in CLASS_CODE. objToStr writes hashtables as
 * "{key=value,...}" and arrays as comma lists, quoting strings and escaping ",", "=", "{" and "}"
 * with a leading "/". strToObj reverses this using the class looked up from the code: hashtables
 * go through strToHash and prepareStrToObj, arrays go through strToArr, and other types are built
 * by their String constructor.
 */
package ims.mobile.store;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Utils;
import ims.mobile.script.types.Date;
import ims.mobile.script.types.Interval;
import ims.mobile.script.types.Time;
import ims.mobile.script.types.Timestamp;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class StoreUtil {
	/**
	 * Codes are array positions, so stored codes depend on this order; a new type has to be
	 * appended at the end to keep existing codes meaning the same class.
	 */
	private static final Class<?>[] CLASS_CODE = new Class<?>[] { String.class, Integer.class, Double.class, Boolean.class, String[].class, String[][].class,
																 Time.class, Timestamp.class, Date.class, Interval.class, Hashtable.class };

	/**
	 * Matches the value's exact runtime class with equals, so subclasses are not found and null is
	 * returned; val must not be null.
	 */
	public static Integer getCode4Class(Object val) {
		for (int i = 0; i < CLASS_CODE.length; i++)
			if (CLASS_CODE[i].equals(val.getClass()))
				return i;
		return null;
	}
	
	/**
	 * There is no range check, so a code outside 0..10 throws ArrayIndexOutOfBoundsException.
	 */
	public static Class<?> getClass4Code(int clazzCode) {
		return CLASS_CODE[clazzCode];
	}

	public static String objToStr(Object obj) {
		// Hashtables are checked first, then any array, and everything else goes through
		// String.valueOf; obj must not be null because of getClass.
		return (obj instanceof Hashtable<?, ?>) ? hashToStr(obj) : ((obj.getClass().isArray()) ? arrToStr(obj) : String.valueOf(obj));
	}

	private static String hashToStr(Object obj) {
		String str = "{";
		Hashtable<Object, Object> table = (Hashtable<Object, Object>) obj;

		for (Map.Entry<Object, Object> entry : table.entrySet())
			if (entry.getValue() instanceof Hashtable<?, ?>) {
				// Nested tables recurse without escaping so their braces stay structural; e.g. a
				// table mapping "a" to a table mapping "b" to 1 is written {"a"={"b"=1}}.
				str += prepareObjToStr(entry.getKey()) + "=" + hashToStr(entry.getValue()) + ",";
			} else
				str += prepareObjToStr(entry.getKey()) + "=" + prepareObjToStr(entry.getValue()) + ",";

		// Drops the trailing comma left by the loop; an empty table gives "{}".
		if (str.endsWith(","))
			str = str.substring(0, str.length() - 1);
		return str + "}";
	}

	private static String prepareObjToStr(Object value) {
		String str;
		if (value == null)
			str = "null";
		else {
			// Escapes the four delimiters so the parser can tell data from structure; e.g. the
			// string x,y becomes "x/,y" with quotes.
			str = Utils.replace(value.toString(), ",", "/,");
			str = Utils.replace(str, "=", "/=");
			str = Utils.replace(str, "}", "/}");
			str = Utils.replace(str, "{", "/{");
			// Only String values get quotes, and cleanStr strips them again when reading.
			if (value instanceof String)
				str = "\"" + str + "\"";
		}
		return str;
	}

	/**
	 * Joins items with plain commas; a nested array is wrapped in braces, so {{"a"},{"b","c"}}
	 * becomes {"a"},{"b","c"}, and a null item becomes null.
	 */
	private static String arrToStr(Object arr) {
		String str = "";
		Object[] items = (Object[]) arr;
		for (int i = 0; i < items.length; i++) {
			Object obj = items[i];
			if (obj != null && obj.getClass().isArray())
				str += "{" + arrToStr(obj) + "}";
			else
				str = str + prepareObjToStr(obj);
			if (i < items.length - 1)
				str = str + ",";
		}
		return str;
	}

	public static Object getObj(MDSetAnswer ans) {
		// The answer's code selects the target class through CLASS_CODE.
		return strToObj(ans.response, StoreUtil.getClass4Code(ans.code));
	}

	// Overloaded String constructor invoked by reflection mechanism.
	public static Object strToObj(String str, Class<?> clazz) {
		if (clazz.equals(Hashtable.class)) {
			Hashtable<Object, Object> hashtable = new Hashtable<Object, Object>();
			strToHash(str, 0, hashtable);
			return hashtable;
		} else if (clazz.isArray())
			return str.length() == 0 && clazz.equals(String[][].class) ? new String[0][0] : strToArr(str);
		else {
			try {
				// First arg ({String.class}) comes from clazz.getConstructor and
				// second arg is arguments passed to constructor while invoking
				// new instance.
				Constructor<?> con = clazz.getConstructor(String.class);
				return con.newInstance(str);
			} catch (Exception e) {
				DebugMessage.println(e);
			}
		}
		return null;
	}

	/**
	 * Builds the key until an unescaped "=" starts the value; "," stores the pair and resets, "{"
	 * past position 0 parses a nested table, and "}" stores the last pair and returns its position
	 * so the caller resumes there. Example: "{a=1,b={c=2}}" puts a=1 and then b mapped to a table
	 * holding c=2.
	 */
	private static int strToHash(String str, Integer pos, Hashtable<Object, Object> ret) {
		String key = "";
		Object value = null;

		while (pos < str.length()) {
			if (str.charAt(pos) == '{' && (pos == 0 || str.charAt(pos - 1) != '/')) { // new Hashtable
				if (pos != 0) {
					Hashtable<Object, Object> in = new Hashtable<Object, Object>();
					pos = strToHash(str, pos + 1, in);
					value = in;
				}
			} else if (str.charAt(pos) == '}' && (pos == 0 || str.charAt(pos - 1) != '/')) { // end of Hashtable
				// A "}" right after "," or "{" has no pending value, so nothing is stored and "{}"
				// stays empty.
				if (value != null)
					ret.put(prepareStrToObj(key), prepareStrToObj(value));
				return pos;
			} else if (str.charAt(pos) == '=' && (pos == 0 || str.charAt(pos - 1) != '/')) { // equals sign
				value = "";
			} else if (str.charAt(pos) == ',' && (pos == 0 || str.charAt(pos - 1) != '/')) {
				ret.put(prepareStrToObj(key), prepareStrToObj(value));
				key = "";
				value = null;
			} else { // value or key
				if (value == null)
					key += str.charAt(pos);
				else
					value = ((value instanceof String) ? (String) value + str.charAt(pos) : value);
			}
			pos++;
		}
		// Reached only when the input ends without a closing brace; the pending pair is stored
		// even if its value is null.
		ret.put(prepareStrToObj(key), prepareStrToObj(value));
		return pos;
	}

	/**
	 * Turns "null", "true", "false" and numbers into objects, passes tables through unchanged, and
	 * unquotes and unescapes any other text through cleanStr.
	 */
	private static Object prepareStrToObj(Object obj) {
		if (obj == null)
			obj = null;
		else if (!(obj instanceof Hashtable<?, ?>)) {
			String str = obj.toString();
			if (str.equals("null"))
				obj = null;
			else if (str.equals("true"))
				obj = true;
			else if (str.equals("false"))
				obj = false;
			else if (Utils.StrToDoubleObj(str) != null) {
				// A dot picks Double over Integer, so "2.0" becomes 2.0 and "2" becomes Integer 2.
				if (str.indexOf(".") != -1)
					obj = Utils.StrToDouble(str);
				else
					obj = Utils.StrToIntObj(str);
			} else
				obj = cleanStr(str);
		}
		return obj;
	}

	/**
	 * Strips one pair of surrounding quotes, then undoes the escapes added by prepareObjToStr.
	 */
	private static String cleanStr(String str) {
		if (str.startsWith("\"") && str.endsWith("\""))
			str = str.substring(1, str.length() - 1);
		str = Utils.replace(str, "/,", ",");
		str = Utils.replace(str, "/=", "=");
		str = Utils.replace(str, "/}", "}");
		str = Utils.replace(str, "/{", "{");
		return str;
	}

	private static Object[] strToArr(String str) {
		// A leading brace means two levels: each brace group, ending at the first "}" not preceded
		// by "/", is split recursively into a String[], and the groups form a String[][].
		if (str.startsWith("{")) {
			int start = -1, end;
			ArrayList<String[]> ret = new ArrayList<String[]>();

			while (true) {
				start = str.indexOf("{", start + 1);
				if (start == -1)
					break;
				end = str.indexOf("}", start);
				while (end > 0 && str.charAt(end - 1) == '/')
					end = str.indexOf("}", end + 1);
				ret.add((String[])strToArr(str.substring(start + 1, end)));
				start = end;
			}
			return ret.toArray(new String[0][0]);
		}
		if (str.length() == 0)
			return new String[0];
		ArrayList<String> ret = new ArrayList<String>();
		int start = 0, end = 0;
		while (end != -1) {
			// The search starts one past end, so a comma at index 0 is never a separator; commas
			// preceded by "/" are skipped as data.
			end = str.indexOf(',', end + 1);
			if (end == -1)
				break;
			if (str.charAt(end - 1) != '/') {
				ret.add(cleanStr(str.substring(start, end)));
				start = end + 1;
			}
		}
		// The text after the last separator is always added, so "a,b" gives two items and text
		// without commas gives one.
		ret.add(cleanStr(str.substring(start)));

		return ret.toArray(new String[0]);
	}
}
