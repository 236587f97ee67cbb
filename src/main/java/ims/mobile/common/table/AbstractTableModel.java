/*
 * Read-only table contract: row and column counts, headers, and cell text by position.
 */
package ims.mobile.common.table;

public abstract class AbstractTableModel 
{
	public abstract int getRowCount();
	
	public abstract int getColCount();
	
	public abstract String getHeader(int index);
	
	public abstract String getValueAt(int row, int col);
}
