/*
 * Opens the SQLite database HayshiriyaMeter2, creating it when absent, where each of three tables
 * stores a row id, a TIME value and one reading: BATTERY, TEMP or BOOT.
 */
package jp.valnofen.HashiriyaMeter2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBase extends SQLiteOpenHelper {
	static int databaseversion = 2;

	public DataBase(Context context) {
		super(context, "HayshiriyaMeter2", null, databaseversion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE BATTERY_1" + " (_id INTEGER PRIMARY KEY, TIME INTEGER, BATTERY INTEGER)");
		db.execSQL("CREATE TABLE TEMP_1"
				+ " (_id INTEGER PRIMARY KEY, TIME INTEGER, TEMP INTEGER)");
		db.execSQL("CREATE TABLE BOOT_1"
				+ " (_id INTEGER PRIMARY KEY, TIME INTEGER, BOOT INTEGER)");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the step from version 1 to 2 is handled, by adding BOOT_1; any other version pair
		// changes nothing.
		if (oldVersion == 1 && newVersion == 2) {
			db.execSQL("CREATE TABLE BOOT_1"
					+ " (_id INTEGER PRIMARY KEY, TIME INTEGER, BOOT INTEGER)");
		}
	}
}
