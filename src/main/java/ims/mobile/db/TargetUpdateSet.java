/*
 * Upgrades a table's schema one version at a time from oldVersion to newVersion, running each
 * step's SQL after replacing the placeholder table name with the real one; version 2 adds the
 * interrupted column.
 */
package ims.mobile.db;

import android.database.sqlite.SQLiteDatabase;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Utils;

public class TargetUpdateSet {

	
	public static final String DATABASE_TABLE = "%%DATABASE_TABLE%%";

	private static final String V2_ADD_INTERRUPTED = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN interrupted TEXT";

	public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion, String dbTable) {

		int version = oldVersion;
		while (version < newVersion) {
			String msg = "Upgrading "+dbTable+" version "+oldVersion+" -> "+newVersion;
			DebugMessage.println(msg, 9);

			version++;
			// Versions without a case change nothing; for example, going from 1 to 3 runs only
			// case 2.
			switch (version) {
				case 2 : {
					db.execSQL(replaceTableName(V2_ADD_INTERRUPTED,dbTable));
					break;
				}
			}
		}
	}
	
	public static String replaceTableName(String sql, String name) {
		return Utils.replace(sql, DATABASE_TABLE, name);
	}

}
