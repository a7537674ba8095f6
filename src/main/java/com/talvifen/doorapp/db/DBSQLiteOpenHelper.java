/*
 * Base SQLiteOpenHelper that keeps the model classes it is given and creates their tables when the
 * database file is first made. On a version change it re-runs onCreate, which creates only the
 * missing tables, and then adds the missing columns. Existing tables and columns are never dropped
 * or changed.
 */
package com.talvifen.doorapp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public abstract class DBSQLiteOpenHelper extends SQLiteOpenHelper {

	private Class<?>[] modelClasses;

	public DBSQLiteOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version, Class<?>[] models) {
		super(context, name, factory, version);
		this.modelClasses = models;
		Log.e("", "init DB:" + name + " version:" + version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.e("DBSQLiteHelper", "onCreate DB");

		DBOperateSQLiteHelper.createTablesByClasses(db, modelClasses);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, final int oldVersion,
			final int newVersion) {
		Log.e("DBSQLiteHelper", "onUpgrade oldVersion:" + oldVersion
				+ " newVersion:" + newVersion);
		onCreate(db);
		DBOperateSQLiteHelper.createColumnByClasses(db, modelClasses);
	}

}
