package ims.mobile.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import ims.mobile.common.DebugMessage;
import ims.mobile.main.ProjectActivity;

import java.util.HashMap;
import java.util.List;

/**
 * The class supports CRUD operations of SQLite; as the provider ims.mobile.provider.Target of the
 * management app it serves the targets of every project app.
 *
 */
public class TargetCadasDatabase extends ContentProvider {

    public static final String FIELD_ADDRESS_ID = "addressid";
    public static final String FIELD_CLONE_ID = "cloneid";
    public static final String FIELD_TARGET = "target";
    public static final String FIELD_COMPLETED = "completed";
    public static final String FIELD_AVAILABLE = "available";
    public static final String FIELD_INTERRUPTED = "interrupted";
    public static final String METHOD_EXISTS_CREATE = "exists_create";
    public static final String METHOD_EXISTS_CREATE_COLUMN = METHOD_EXISTS_CREATE + "_column_";
    public static final String METHOD_CLEAN_INTERRUPTED = "clean_interrupted";
    public static final String METHOD_CHECK_RECORD_INTERRUPTED = "check_record_interrupted";
    public static final String METHOD_CHECK_COLUMNS = "check_columns";
    public static final String METHOD_STATS = "stats";

    // A query field indicating the max number of records to return
    public static final String QUERY_PARAMETER_LIMIT = "limit";
    // A query field indicating the start index of the records to return (based zero)
    public static final String QUERY_PARAMETER_OFFSET = "offset";

    // An instance of the database adapter
    private SQLiteDatabase database;

    // Projection map used by the query builder when all records are queried
    private static HashMap<String, String> projectionMap;

    // Provider name for this database
    static final String PROVIDER_NAME = "ims.mobile.provider.Target";
    static final String DATABASE_NAME = "ProjectTarget";
    static final int DATABASE_VERSION = 2;

    // The URL for accessing the database to get all records
    static final int TARGET_ALL = 1;
    // The URL for accessing the database to get a single record
    static final int TARGET_ID = 2;


    static final UriMatcher uriMatcher;

    private DBHelper dbHelper;

    /**
     * Constructor of the provider; the database is opened in onCreate.
     */
    public TargetCadasDatabase() {
    }

    /**
     * Opens the database of the provider; tables are created on demand (exists_create).
     */
    @Override
    public boolean onCreate() {
        dbHelper = new DBHelper(getContext(), null);
        database = dbHelper.getWritableDatabase();
        return database != null;
    }

    /**
     * Constructor using an already opened database.
     *
     * @param database
     */
    public TargetCadasDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Constructor
     *
     * @param context
     */
    public TargetCadasDatabase(ProjectActivity context) {
        dbHelper = new DBHelper(context, "target" + context.getProjectId());
        database = dbHelper.getWritableDatabase();
        if (database == null) {
            throw new IllegalArgumentException("Table not created for project " + context.getProjectId());
        }
    }

    /**
     * Create a new database table
     *
     * @param db
     * @param tableName
     */
    private static void createTable(SQLiteDatabase db, String tableName) {
        String createTable = " CREATE TABLE " + quoteIdentifier(tableName) +
                " (" + FIELD_ADDRESS_ID + " TEXT NOT NULL PRIMARY KEY" + ", " +
                FIELD_CLONE_ID + " TEXT, " +
                FIELD_TARGET + " INTEGER NOT NULL"  + ", " +
                FIELD_COMPLETED + " INTEGER NOT NULL"  + ", " +
                FIELD_INTERRUPTED + " TEXT"  + ", ";
        for (int i = 0; i < 50; i++) {
            createTable += " f" + i + " TEXT NOT NULL" + (i == 49 ? ");" :",");
        }
        DebugMessage.println("createTable:" + createTable);
        db.execSQL(createTable);
    }

    /**
     * Quote a table or column name for use as an SQLite identifier.
     *
     * @param name
     * @return
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Check whether the table exists in SQLite
     *
     * @param tableName
     * @return
     */
    private boolean tableExists(String tableName) {
        Cursor cursor = null;
        try {
            cursor = this.database.rawQuery(
                    "select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] {tableName});
            if ((cursor != null) && (cursor.getCount() > 0)) {
                return true;
            }
        } catch (Exception e) {
            DebugMessage.println(e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return false;
    }

    /**
     * Get the table name from Uri
     *
     * @param uri
     * @return
     */
    private String getTableName(Uri uri) {
        List<String> paths = uri.getPathSegments();
        if (paths.size() < 2 || !paths.get(0).equals("target")) {
            throw new SQLException("TableName not set properly in URL "
                    + uri);
        }
        return paths.get(0) + paths.get(1);
    }

    /**
     * Check whether a table exists and create the table on demand.
     *
     * @param tableName
     */
    private void createTableIfNotExist(String tableName) {
        // Check whether the table exists in SQLite
        boolean exists = tableExists(tableName);
        if (exists == false) {
            createTable(database, tableName);
        }
    }

    /**
     * Check whether a column exists and add the column on demand.
     * @param tableName
     * @param columnName
     */
    private void addColumnIfNotExist(String tableName, String columnName) {
        // Check whether the column exists in the table
        boolean exists = columnExists(tableName, columnName);
        if (exists == false) {
            addColumn(database, tableName, columnName);
        }
    }

    /**
     * Check whether a column exists in the table.
     *
     * @param tableName
     * @param columnName
     * @return
     */
    private boolean columnExists(String tableName, String columnName) {
        Cursor cursor = null;
        try {
            cursor = this.database.rawQuery("SELECT * FROM " + quoteIdentifier(tableName) + " LIMIT 0,0", null);
            if (cursor.getColumnIndex(columnName) != -1) {
                return true;
            }
        } catch (Exception e) {
            DebugMessage.println(e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return false;
    }

    /**
     * Add a column into an existing table.
     *
     * @param db
     * @param tableName
     * @param columnName
     */
    private void addColumn(SQLiteDatabase db, String tableName, String columnName) {
        String query = " ALTER TABLE " + quoteIdentifier(tableName) + " ADD COLUMN " + quoteIdentifier(columnName) + " TEXT";
        DebugMessage.println("addColumn:" + columnName + " sql:" + query);
        db.execSQL(query);
        if (FIELD_AVAILABLE.equals(columnName)) {
            query = "UPDATE " + quoteIdentifier(tableName) + " SET " + FIELD_AVAILABLE +
                    " = (CASE WHEN " + FIELD_COMPLETED + " >= " + FIELD_TARGET + " THEN 'N' ELSE 'Y' END)";
            DebugMessage.println("updateColumn:" + columnName + " sql:" + query);
            db.execSQL(query);
        }
    }

    /**
     * Reset the completion (or availability) of uncompleted clone records
     * from the state of their original records.
     *
     * @param tableName
     */
    private void cleanInterrupted(String tableName) {
        SQLiteStatement stmt = null;
        try {
            String table = quoteIdentifier(tableName);
            String updateClearInterrupt = "UPDATE " + table + " SET " + FIELD_COMPLETED +
                    " = (CASE WHEN (SELECT t2." + FIELD_TARGET + " > t2." + FIELD_COMPLETED+ " FROM " + table +
                    " t2 WHERE " + table + ".cloneId = t2.addressId)" +
                    " THEN '0' ELSE '1' END) WHERE " + FIELD_COMPLETED + " = '0' AND " +
                    FIELD_CLONE_ID + " IS NOT NULL;";

            if (columnExists(tableName, FIELD_AVAILABLE)) {
                updateClearInterrupt = "UPDATE " + table + " SET " + FIELD_AVAILABLE +
                        " = (CASE WHEN (SELECT t2." + FIELD_TARGET + " > t2." + FIELD_COMPLETED+ " FROM " + table +
                        " t2 WHERE " + table + ".cloneId = t2.addressId)" +
                        " THEN 'Y' ELSE 'N' END) WHERE " + FIELD_COMPLETED + " = '0' AND " +
                        FIELD_CLONE_ID + " IS NOT NULL;";
            }

            DebugMessage.println("sql:" + updateClearInterrupt);
            stmt = database.compileStatement(updateClearInterrupt);
            int updated = stmt.executeUpdateDelete();
            DebugMessage.println("updated rows:" + updated);
        } catch (Exception e) {
            DebugMessage.println(e);
        } finally {
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        }
    }

    /**
     * Add the uncompleted clone records to the completion (or availability)
     * of their original records.
     *
     * @param tableName
     */
    private void checkRecordInterrupted(String tableName) {
        SQLiteStatement stmt = null;
        try {
            String table = quoteIdentifier(tableName);
            String updateInterrupt = "UPDATE " + table + " SET " + FIELD_COMPLETED +
                    " = " + FIELD_COMPLETED + " + (SELECT COUNT(*) FROM " + table +
                    " t2 WHERE t2.cloneId IS NOT NULL AND " + table +
                    ".addressId = t2.cloneId AND t2." +
                    FIELD_COMPLETED + " = '0') WHERE " + FIELD_TARGET + " > " + FIELD_COMPLETED +
                    " AND " + FIELD_CLONE_ID + " IS NULL;";
            if (columnExists(tableName, FIELD_AVAILABLE)) {
                updateInterrupt = "UPDATE " + table + " SET " + FIELD_AVAILABLE +
                        " = (CASE WHEN " + FIELD_COMPLETED +
                        " + (SELECT COUNT(*) FROM " + table +
                        " t2 WHERE t2.cloneId IS NOT NULL AND " + table +
                        ".addressId = t2.cloneId AND t2." +
                        FIELD_COMPLETED + " = '0') >= " + FIELD_TARGET + " THEN 'N' ELSE 'Y' END) WHERE " +
                        FIELD_TARGET + " > " + FIELD_COMPLETED +
                        " AND " + FIELD_CLONE_ID + " IS NULL;";
            }
            DebugMessage.println("sql:" + updateInterrupt);
            stmt = database.compileStatement(updateInterrupt);
            int updated = stmt.executeUpdateDelete();
            DebugMessage.println("updated rows:" + updated);
        } catch (Exception e) {
            DebugMessage.println(e);
        } finally {
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        }
    }

    /**
     * Query data in SQLite
     *
     * @param uri
     * @param projection
     * @param selection
     * @param selectionArgs
     * @param sortOrder
     * @return
     */
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        String tableName = getTableName(uri);
        if (uri.getLastPathSegment().equals(METHOD_CHECK_COLUMNS)) {
            DebugMessage.println("check columns for tableName:" + tableName);
            return this.database.rawQuery("SELECT * FROM " + quoteIdentifier(tableName) + " LIMIT 0,0", null);
        }

        if (uri.getLastPathSegment().equals(METHOD_STATS)) {
            String sql = "SELECT count(*) AS total FROM " + quoteIdentifier(tableName);
            if (selection != null) {
                sql += " WHERE " + selection + ";";
            }
            DebugMessage.println("tableName:" + tableName + " selection:" + selection);
            return this.database.rawQuery(sql, selectionArgs);
        }

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(quoteIdentifier(tableName));

        switch (uriMatcher.match(uri)) {
            case TARGET_ALL:
                qb.setProjectionMap(projectionMap);
                break;
            case TARGET_ID:
                qb.appendWhere(FIELD_ADDRESS_ID  + "=");
                qb.appendWhereEscapeString(uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI "
                        + uri);
        }

        String offset = uri.getQueryParameter(QUERY_PARAMETER_OFFSET);
        String limit = uri.getQueryParameter(QUERY_PARAMETER_LIMIT);
        String queryLimit = null;
        if (limit != null && offset != null) {
            queryLimit = offset + "," + limit;
        } else if (limit != null) {
            queryLimit = limit;
        }
        DebugMessage.println("tableName:" + tableName + " selection:" + selection + " order:" +
                sortOrder + " offset:" + offset + " limit:" + limit);
        return qb.query(this.database, projection, selection,
                selectionArgs, null, null, sortOrder, queryLimit);
    }

    /**
     * Insert a new record into the table.
     *
     * @param uri
     * @param values
     * @return
     */
    public Uri insert(Uri uri, ContentValues values) {
        String tableName = getTableName(uri);
        Uri _uri = uri;
        if (uri.getLastPathSegment().equals(METHOD_EXISTS_CREATE)) {
            // Call this operation to create the table on demand
            createTableIfNotExist(tableName);
        } else if (uri.getLastPathSegment().startsWith(METHOD_EXISTS_CREATE_COLUMN)) {
            // Call this operation to add a column on demand
            String columnName = uri.getLastPathSegment().substring(METHOD_EXISTS_CREATE_COLUMN.length());

            addColumnIfNotExist(tableName, columnName);
        } else {
            try {
                // Insert values into SQLite
                long row = this.database.insertWithOnConflict(quoteIdentifier(tableName), "", values,
                        SQLiteDatabase.CONFLICT_NONE);

                _uri = uri.buildUpon().appendPath(values.getAsString(FIELD_ADDRESS_ID)).build();
            } catch (Exception e) {
                throw new SQLException("Fail to add a new record into " + uri
                        + "; addressId: " + values.get(FIELD_ADDRESS_ID) + "; "
                        + e.getMessage());
            }
        }
        return _uri;
    }

    /**
     * Modify records or a record in the table.
     *
     * @param uri
     * @param values
     * @param selection
     * @param selectionArgs
     * @return
     */
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int count = 0;
        String tableName = getTableName(uri);

        DebugMessage.println("tableName:" + tableName + " selection:" + selection + " uri:" +
                uri);
        if (uri.getLastPathSegment().equals(METHOD_CLEAN_INTERRUPTED)) {
            // This operation is used to clean interruption flag
            cleanInterrupted(tableName);
        } else if (uri.getLastPathSegment().equals(METHOD_CHECK_RECORD_INTERRUPTED)) {
            // This operation is used to check interruption flag
            checkRecordInterrupted(tableName);
        } else {
            switch (uriMatcher.match(uri)) {
                case TARGET_ALL:
                    count = this.database.update(quoteIdentifier(tableName), values,
                            selection, selectionArgs);
                    break;
                case TARGET_ID:
                    count = this.database.update(
                            quoteIdentifier(tableName),
                            values,
                            FIELD_ADDRESS_ID + "=" +
                                    DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) + " "
                                    + (!TextUtils.isEmpty(selection) ?
                                    " AND (" + selection + ')' : ""), selectionArgs);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported URI "
                            + uri);
            }
        }
        return count;
    }

    /**
     * Delete records or a record from the table.
     *
     * @param uri
     * @param selection
     * @param selectionArgs
     * @return
     */
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        String tableName = getTableName(uri);

        DebugMessage.println("tableName:" + tableName + " selection:" + selection + " uri:" +
                uri);
        switch (uriMatcher.match(uri)) {
            case TARGET_ALL:
                if (selection == null) {
                    this.database.execSQL("DROP TABLE IF EXISTS " + quoteIdentifier(tableName));
                    count = tableExists(tableName) ? 0 : 1;
                } else {
                    count = this.database.delete(quoteIdentifier(tableName), selection,
                            selectionArgs);
                }
                break;
            case TARGET_ID:
                String id = uri.getLastPathSegment();
                count = database.delete(quoteIdentifier(tableName), FIELD_ADDRESS_ID +
                                " = " + DatabaseUtils.sqlEscapeString(id) + " " +
                        (!TextUtils.isEmpty(selection) ? " AND (" +
                                selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI " + uri);
        }
        return count;
    }

    /**
     * Get the type of uri
     */
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case TARGET_ALL:
                return "vnd.android.cursor.dir/vnd.example.friends";
            case TARGET_ID:
                return "vnd.android.cursor.item/vnd.example.friends";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * The class manages the database connections.
     *
     */
    private static class DBHelper extends SQLiteOpenHelper {
        private String tableName;

        /**
         * Constructor
         *
         * @param context
         * @param tableName
         */
        public DBHelper(Context context, String tableName) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.tableName = tableName;
        }

        /**
         * Create a table in SQLite
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            if (tableName != null) createTable(db, tableName);
        }

        /**
         * Update schema when database version is up
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            DebugMessage.println("Upgrading database " + tableName + " from version " +
                    oldVersion + " to " + newVersion);
            TargetUpdateSet.upgrade(db, oldVersion, newVersion, tableName);
        }
    }

    /**
     * Close database connection
     */
    public void close() {
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }

    static {
        // PROVIDER_NAME: "ims.mobile.provider.Target", which is the first part of URL
        // Map the following two types of URL parameters with corresponding ids used by
        // SQLiteQueryBuilder.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, "target/*/", TARGET_ALL);
        uriMatcher.addURI(PROVIDER_NAME, "target/*/*", TARGET_ID);
    }
}
