/*
 * Pairs an interaction id with a sub id; equality and hashing both use the text id_sub, e.g.
 * ("q1", null) becomes "q1_null".
 */
package ims.mobile.store;

public class MDStoreKey {
	public String iteractionId;
	public String sqId;
	
	public MDStoreKey(String iteractionId, String sqId) {
		this.iteractionId = iteractionId;
		this.sqId = sqId;
	}

	@Override
	public String toString() {
		return iteractionId + "_" + sqId;
	}
	
	@Override
	public int hashCode() {
		return toString().hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MDStoreKey)
			return obj.toString().equals(this.toString());
		return super.equals(obj);
	}
}
