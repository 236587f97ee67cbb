/*
 * Sorts the array in place, ascending when asc is true, and returns that same array.
 */
package ims.mobile.script;

import java.util.Arrays;

public class ArrSortImpl {
	public Object[] sort(Object [] o,boolean asc){
		Arrays.sort(o, new BidirectionalComparator(asc ? 1 : -1));
		return o;
	}
}
