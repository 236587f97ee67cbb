/*
 * Looks up Android string resources by name through the static activity and falls back to the key
 * itself. Lookups with arguments are formatted through a shared RB instance. ca must be assigned
 * before any get call, since every lookup dereferences it.
 */
package ims.mobile.res;

import ims.mobile.common.DebugMessage;
import ims.mobile.main.CadasActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class RES {
	public static CadasActivity ca;
	public static final RB currRES = new RB();
	
	public static String get(String key) {
		String res = getStringFromRES(key);
		return (res!=null)?res:key;
	}
	public static String get(String key, String arg0) {
		return get(key, new String[] {arg0});
	}

	public static String get(String key, String arg0, String arg1) {
		return get(key, new String[] {arg0, arg1});
	}

	public static String get(String key, String arg0, String arg1, String arg2) {
		return get(key, new String[] {arg0, arg1, arg2});
	}

	public static String get(String key, String arg0, String arg1, String arg2,
			String arg3) {
		return get(key, new String[] {arg0, arg1, arg2, arg3});
	}

	public static String get(String key, String[] args) {
		String res = getStringFromRES(key);
		// A missing resource yields the key plus the argument list, e.g. key "x" with args
		// {"a","b"} gives "x;[a, b]"; null args give just the key.
		if (res == null)
			return key+((args==null) ? "" : ";"+new ArrayList(Arrays.asList(args)));
		return currRES.get(res, args);
	}
	private static String getStringFromRES(String key){
		int i = ca.getResources().getIdentifier(key, "string", ca.getPackageName());
		// getIdentifier returns 0 when no string resource has that name.
		if (i==0){
			DebugMessage.println("Translate not found: " + key, 3);
			return null;
		}
		String str=ca.getString(i);
		return str;
	}
}
