/*
 * Runs a parsed query over the rows of a CSV source and returns the selected cells of each
 * matching row, in source order, as a string matrix.
 */
package ims.mobile.csvdb;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class CSVToXML {

	public static final String VERSION="1.1";
	
	public String[][] ConvertCSVToArray(CSV csv,String query) throws CSVQueryException, CSVConditionException, IOException  {
		
		long time=SystemClock.currentTimeMillis();
		CSVQueryParser qp=new CSVQueryParser(query);
		int length=0;
		int position=0;
		Vector<String> distinct=new Vector<String>();
		List<String[]> ret=new LinkedList<String[]>();
			
		while (true) {
			ArrayList<String> cells=csv.getNextCellsAsList();
			if (cells==null)
				break;
			// Counted before the skip checks, so position is the row's number in the source (from
			// 1) even when earlier rows were skipped.
			position++;
			// Cell ids are 1-based (id n reads index n-1), so a row is skipped when it has fewer
			// cells than the highest id used; max id 3 needs at least 3 cells.
			if (qp.getMaxSelectCellId()>cells.size() || qp.getMaxWhereCellId()>cells.size()) {
				continue;
			}
			if (!qp.checkCondtion(cells, position))
				continue;
			// Checked before adding, so up to 2001 rows fit; the next matching row throws, even
			// one that DISTINCT would drop.
			if (length>2000) {
				throw new CSVQueryException("Result of query is to large to send (more than 2000) !");
			}
			
			String da="";
			String[] add=new String[qp.getSelectCellIds().length];
			for (int i=0;i<qp.getSelectCellIds().length;i++) {
				// cell id 0 selects the row position
				boolean pos=qp.getSelectCellIds()[i]==0;
				String s=pos?String.valueOf(position):cells.get(qp.getSelectCellIds()[i]-1);
				add[i]=s;
				// The DISTINCT key is the selected values, each prefixed by its length.
				da+=String.valueOf(s).length()+":"+s;
			}
			
			if (qp.isDistinct() && distinct.contains(da))
				continue;
			
			ret.add(add);
			length++;
			if (qp.isDistinct())
				distinct.add(da);
		}
		
		DebugMessage.println("query "+query+" time "+(SystemClock.currentTimeMillis()-time)+" "+ret.size(),1);
		return ret.toArray(new String[0][]);
	}
		
}
