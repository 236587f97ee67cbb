/*
 * A String-to-String HashMap whose constructor and toString pass String[][] tables through
 * StoreUtil's string conversion.
 */
package ims.mobile.store;

import java.util.HashMap;

public class MDHashMap extends HashMap<String, String> {
	public MDHashMap(String data) {
		String[][] table = (String[][])StoreUtil.strToObj(data, String[][].class);
	}

	@Override
	public String toString() {
		String[][] table = {{"klucz1", "wartosc"},{"klucz2", "wartosc"}};
		return StoreUtil.objToStr(table);
	}
}
