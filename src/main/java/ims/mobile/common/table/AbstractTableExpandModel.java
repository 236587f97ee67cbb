/*
 * Keeps a sliding window of table rows, loaded in chunks of getExtendSize() through the subclass's
 * getExtend. start is the first visible row and end is the row count reported to the table. offset
 * is the first row of the last fetched chunk; getValueAt subtracts it before calling
 * getExtendValueAt.
 */
package ims.mobile.common.table;

import java.util.HashMap;

public abstract class AbstractTableExpandModel extends AbstractTableSortModel 
{
	// the chunk size of extend operations
	private static final int EXTEND_SIZE = 100;
	private int  offset;
	private int  start;
	private int  end;
	private boolean canGoNext;
	public AbstractTableExpandModel()
	{
		offset = 0;
		start = 0;
		end = 0;
		canGoNext = true;
	}
	
	@Override
	public void changeSort(int[] sortedColl, HashMap<Integer, String> filter)
	{
		
	}
	
	/**
	 * Example with chunk 100: the first load gives end 100. Two full Load More calls then give
	 * start 0, end 200, and next start 100, end 300. Load Less from there sets start 0 and end
	 * 200. With next false and start 0, nothing happens and 0 is returned.
	 */
	public int extendRows(Boolean next, boolean fromStart) throws Exception
	{
		// extend list
		int rows = 0;
		
		if (next==null) // initial or refresh
		{
			if (fromStart) // eliminate middle recreating
			{
				start = 0;
				offset = 0;
				rows = getExtend(offset, getExtendSize());
				end = start + rows;
				canGoNext = (rows==getExtendSize());
			}
			else
			{
				offset = start;
				rows = getExtend(offset, end-start);
			}
		}
		else
		if (next) // Load More
		{
			int old = offset;
			offset = end;
			rows = getExtend(offset, getExtendSize());
			if (rows>0)
			{
				if (end>getExtendSize())
				{
					start += getExtendSize();
				}
				end += rows;
			}
			else
			{
				// An empty chunk restores offset, so getValueAt keeps mapping onto the data loaded
				// before.
				offset = old;
			}
			canGoNext = (rows==getExtendSize());
		}
		else
		if (start>0) // Load Less
		{
			offset = start - getExtendSize();
			start = offset;
			end = start + getExtendSize()*2;
			rows = getExtend(offset, getExtendSize());
			canGoNext = (rows==getExtendSize());
		}

		return rows;
	}
	
	public int getOffset()
	{
		return offset;
	}
	
	public int getVisibleStart()
	{
		return start;
	}
	
	public int getExtendSize()
	{
		return EXTEND_SIZE;
	}
	
	/** build extended list
	 * 
	 * @throws Exception
	 */
	public abstract int getExtend(int offset, int chunkSize) throws Exception;
	
	public abstract int getTotalCount() throws Exception;

	@Override
    public String getValueAt(int row, int col) 
    {
		return getExtendValueAt(row-offset, col);
    }

	@Override
	public int getRowCount()
	{
		return end;
	}
	
    public boolean canGoNext()
    {
    	return canGoNext;
    }

    public boolean canGoPrev()
    {
    	return start > 0;
    }

    public abstract int getExtendRowCount();
    
	public abstract String getExtendValueAt(int row, int col);
}
