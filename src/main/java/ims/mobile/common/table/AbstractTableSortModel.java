/*
 * Adds a sort-and-filter request and a per-column sortability query to the table contract.
 */
package ims.mobile.common.table;

import java.util.HashMap;

public abstract class AbstractTableSortModel extends AbstractTableModel
{
	public AbstractTableSortModel() 
	{
		
	}

	public abstract void changeSort(int[] sortedColl, HashMap<Integer, String> filter);

	public abstract boolean isColumnSortable(int col);
}
