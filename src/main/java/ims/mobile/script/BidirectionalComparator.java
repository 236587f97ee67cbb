/*
 * Orders mixed values for script sorting: numeric strings compare as numbers, numbers sort before
 * non-numeric strings, and nulls sort after everything, until the direction multiplier flips the
 * whole result.
 */
package ims.mobile.script;

import java.util.Comparator;

class BidirectionalComparator implements Comparator<Object>{
	private int direction;
	/**
	 * Constructs a new <code>BidirectionalComparator</code> instance.
	 *
	 * @param direction the default direction for comparisons
	 * (1 for ascending, -1 for descending)
	 */
	public BidirectionalComparator(int direction) {
		this.direction = direction;
	}

	@Override
	public int compare(Object o1, Object o2) {

		  // A String[] stands in for its first element; an empty array stays an array and so
		  // compares equal to any non-null value.
		  if (o1 instanceof String[]){
			  String[] arr=(String[])o1;
			  if (arr.length>0){
				  o1 = arr[0];
			  }
		  }
		  if(o2 instanceof String[]){
			  String[] arr=(String[])o2;
			  if (arr.length>0){
				  o2 = arr[0];
			  }
		  }
		  
		  // Parsing makes "10" sort after "9" (10.0 versus 9.0); a string that fails to parse
		  // stays a string.
		  if (o1 instanceof String){
		   try{
		    o1 = Double.valueOf((String)o1);
		   }
		   catch(NumberFormatException e){
		   }
		  }
		  if (o2 instanceof String){
		   try{
		    o2 = Double.valueOf((String)o2);
		   }
		   catch(NumberFormatException e){
		   }
		  }
		  
		  int cmp = 0;
		  if (o1 == null && o2 != null) {
		    cmp = 1;
		  } else if (o1 != null && o2 == null) {
		    cmp = -1;
		  } else if (o1 == null && o2 == null) {
		    cmp = 0;
		  } else if (o1 instanceof String && o2 instanceof Double){
		    cmp = 1;
		  } else if (o1 instanceof Double && o2 instanceof String){
		    cmp = -1;
		  } else if (o1 instanceof String && o2 instanceof String){
		    cmp = ((String)o1).compareTo(((String)o2));
		  } else if (o1 instanceof Double && o2 instanceof Double){
		    cmp = ((Double)o1).compareTo((Double)o2);
		  } else {
			cmp = 0;
		  }
		  
		  // Multiplying by -1 reverses every case, including null placement, so descending puts
		  // nulls first.
		  cmp *= direction;
		  
		  return cmp;
	}

}
