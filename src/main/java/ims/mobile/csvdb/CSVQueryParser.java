/*
 * Splits a SELECT ... WHERE query into its parts. The text after WHERE goes to a
 * CSVCondtionParser, and the comma-separated select list becomes parallel arrays of cell numbers
 * and optional AS names. All parsing happens in the constructor, and WHERE is required, so a query
 * without it throws. Afterwards checkCondtion only passes row checks on to the compiled condition.
 */
package ims.mobile.csvdb;

import ims.mobile.common.RE;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Detekuje obsah v dotazu SQL.
 * SELECT [DISTINCT] CELL[sloupec] (AS nazev) , CELL[][sloupec][,sloupec]
 * 		pri oddelovaci pouzite ,
 * WHERE (CELL[sloupec] LIKE hodnota)  [ | &] , (CELL[sloupec]==CELL[sloupec] | &)
 * 		hodnota muze byt vyraz ohranicena '
 */
public class CSVQueryParser {
	private String query = null; 
	private String where = null;
	private String select = null;
	private int selectCellIds[] = null;
	private String selectCellNames[] = null;
	private CSVCondtionParser cp = null;
	private boolean distinct = false;
	
	
	public CSVQueryParser(final String query) throws CSVQueryException, CSVConditionException {
		this.query = query;
		this.where = extractWhere(query);
		this.select = extractSelect(query);
		this.selectCellNames = extractSelectCellNames(select);
		this.selectCellIds = extractSelectCellIds(select);
		this.distinct = extractDistinct(query);
		// Created last, so a malformed condition throws CSVConditionException out of this
		// constructor after the select list has parsed.
		this.cp = new CSVCondtionParser(this.where);
	}
	
	public boolean checkCondtion(final ArrayList<String>cells, final int position) { return cp.checkCondition(cells, position); }
	
	public boolean isDistinct() { return distinct; }
	
	public String getSelect() { return select; }
	
	public int[] getSelectCellIds() { return selectCellIds; }
	
	public String[] getSelectCellNames() { return selectCellNames; }
	
	public String getWhere() { return where; }
	
	public String getQuery() { return query; }
	
	/**
	 * Returns 0 when the select list holds only POS entries.
	 */
	public int getMaxSelectCellId() {
		int[]cellIds = getSelectCellIds();
		int max = 0;
		for (int i=0;i<cellIds.length;i++) 
			if (cellIds[i]>max) max=cellIds[i];
		return max;
	}
	
	public int getMaxWhereCellId() { return cp.getMaxCellId(); }
	
	
	/**
	 * Names and ids are parsed separately from the same tokens, so index i in both arrays refers
	 * to the same select entry.
	 */
	private String[] extractSelectCellNames(final String select) throws CSVQueryException {
		final String cells[] = extractSelectCells(select);
		final String ret[] = new String[cells.length];
		for (int i=0;i<cells.length;i++) {
			ret[i] = extractCell(cells[i])[0];
		}
		return ret;
	}
	
	private int[] extractSelectCellIds(final String select) throws CSVQueryException {
		final String cells[] = extractSelectCells(select);
		final int ret[] = new int[cells.length];
		for (int i=0;i<cells.length;i++) {
			ret[i] = Integer.parseInt(extractCell(cells[i])[1]);
		}
		return ret;
	}
	
	/**
	 * Returns [alias, number]. CELL[n] gives n, a letters-only name gives its column number, and
	 * POS gives 0; the alias is null without AS. For example, C AS total gives [total, 3].
	 */
	private String[] extractCell(final String cell) throws CSVQueryException {
		final RE re = new RE("^\\s*((CELL\\[(\\d+)\\])|POS|([a-z]+))(\\s+AS\\s+(\\w+))?\\s*$",Pattern.CASE_INSENSITIVE);
		if (!re.match(cell))
			throw new CSVQueryException("Invalid cell definition in '"+cell+"'");
		final String ret[] = new String[2]; // 0 - cell name , 1 - cell number
		ret[0] = re.getParen(6); // cell name 
		ret[1] = (re.getParen(2)==null)?"0":re.getParen(3); // cell number
		if (re.getParen(4)!=null)
			ret[1] = String.valueOf(CSV.cell4ExcelColumnName(re.getParen(4)));
		return ret;
	}
	
	// get token separated by , from select string
	private String[] extractSelectCells(final String select) {
		final Vector<String> ret = new Vector<String>();
		// StringTokenizer skips empty tokens, so A,,B yields two entries.
		final StringTokenizer st = new StringTokenizer(select,",");
		while (st.hasMoreElements()) {
			ret.add(st.nextToken());
		}
		return ret.toArray(new String[]{});
	}
	
	private String extractWhere(final String query) throws CSVQueryException {
		// Takes all the text after WHERE to the end of the query.
		final RE re = new RE("WHERE\\s*(.+)\\s*$",Pattern.CASE_INSENSITIVE);
		if ((!re.match(query)) || (re.getParenCount()<2))
			throw new CSVQueryException("Invalid query, where requaired in '"+query+"'");
		return re.getParen(1);
	}
	
	private String extractSelect(final String query) throws CSVQueryException {
		// The lazy group stops at the first WHERE, so SELECT DISTINCT CELL[1] AS id, B WHERE A>0
		// gives CELL[1] AS id, B.
		final RE re = new RE("^SELECT(\\s+DISTINCT)?\\s*(.+?)\\s*WHERE",Pattern.CASE_INSENSITIVE);
		if (!re.match(query))
			throw new CSVQueryException("Invalid query, select requaired in '"+query+"'");
		return re.getParen(2);
	}	
	
	private boolean extractDistinct(final String query) throws CSVQueryException {
		// DISTINCT counts only when whitespace follows it.
		final RE re = new RE("^SELECT\\s+DISTINCT\\s+",Pattern.CASE_INSENSITIVE);
		return re.match(query);
	}
	
}
