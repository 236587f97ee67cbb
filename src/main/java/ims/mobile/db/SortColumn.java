package ims.mobile.db;

/**
 * The class is used to store the sort direction of an SQLite column.
 *
 */
public class SortColumn {
    // The name of a column
    public String columnName;
    // Whether to order by the column in ascending direction
    public boolean ascending;
}
