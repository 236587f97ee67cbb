/*
 * Orders Comparable objects naturally but never returns 0; ties and non-Comparable pairs give -1,
 * so sorted collections keep duplicates.
 */
package ims.mobile.common;

import java.util.Comparator;

public class NoEqualComparator implements Comparator<Object>{
	
	@Override
	public int compare(Object o1, Object o2) {
		int ret=-1;
		if (o1 instanceof Comparable && o2 instanceof Comparable) {
			ret=((Comparable)o1).compareTo(o2);
		}
		if (ret==0)
			ret=-1;
		return ret;
	}
}
