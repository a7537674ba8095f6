/*
 * Builds SQLite schema by reflection from annotated model classes: the @Table name gives the
 * table, and each declared method carrying @Column gives a column whose name, type, length and
 * default come from the annotation. createTable issues one CREATE TABLE when the table is missing,
 * and addColumn issues ALTER TABLE ADD for each annotated column the table lacks. Both go through
 * joinMethods, which removes duplicate columns and puts the @Id column first. Both also skip
 * classes without a non-blank table name. The existence checks log query errors and report false.
 */
package com.talvifen.doorapp.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talvifen.doorapp.db.annotation.Column;
import com.talvifen.doorapp.db.annotation.Id;
import com.talvifen.doorapp.db.annotation.Table;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DBOperateSQLiteHelper {
	private final static String TAG = "DBOperateSQLiteHelper";

	public static <T> void createTablesByClasses(SQLiteDatabase db, Class<?>[] classes) {
		for (Class<?> clazz : classes)
			createTable(db,clazz);
	}


	public static <T> void dropTablesByClasses(SQLiteDatabase database,Class<?>[] classes){
		for (Class<?> clazz : classes) {
			dropTable(database,clazz);
		}
	}

	public static <T> void createTable(SQLiteDatabase db, Class<T> clazz) {

		String tableName = "";
		if (clazz.isAnnotationPresent(Table.class)) {
			Table table = clazz.getAnnotation(Table.class);
			tableName = table.name();
		} else {
			tableName = "";
		}
		
		if (tableName == null || tableName.trim().length() == 0) {
			Log.d(TAG, "想要映射的实体[" + clazz.getName() + "],未注解@Table(name=\"?\"),被跳过");
			return;
		}

		/** 判断表是否存在 */
		if (checkIfTableExist(db, tableName)) {
			// A table that already exists is left untouched, so columns added to the model later
			// reach it only through addColumn.
			return;
		}
		Method[] methods = clazz.getDeclaredMethods();
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE ");
		builder.append(tableName);
		builder.append(" (");
		for (Method method : joinMethods(methods)) {
			if (!method.isAnnotationPresent(Column.class))
				continue;

			Column cc = method.getAnnotation(Column.class);
			
			// An explicit type in the annotation wins; otherwise the Java return type decides, so
			// a method returning int with no type becomes INTEGER.
			String type = cc.type().equals("") ? getColumnType(method.getReturnType()) : cc.type();
			
			builder.append(cc.name() + " " + type);
			// A length of 0 adds no size suffix and an empty default adds no DEFAULT clause. For
			// example, name "code", type TEXT and length 20 give "code TEXT(20)".
			if (cc.length() != 0)
				builder.append("(" + cc.length() + ")");
			if (!"".equals(cc.defaultValue()))
				builder.append(" DEFAULT " + cc.defaultValue());
			
			if (method.isAnnotationPresent(Id.class)) {
				// SQLite accepts AUTOINCREMENT only on an INTEGER PRIMARY KEY, so an @Id column
				// has to resolve to INTEGER.
				builder.append(" primary key autoincrement");
			}
			builder.append(", ");
		}
		
		// This removes only the comma of the last ", " separator: "...autoincrement, " becomes
		// "...autoincrement " before ")" is appended.
		builder.delete(builder.length()-2, builder.length()-1);
		
		String sql = builder.append(")").toString();
		Log.d(TAG, "create table ["+tableName+"]: " + sql);

		db.execSQL(sql);
	}

	/**
	 * Unlike createTable, there is no blank-name check here; IF EXISTS makes dropping a missing
	 * table a no-op.
	 */
	public static <T> void dropTable(SQLiteDatabase database, Class<T> clazz) {
		String tableName = "";
		if (clazz.isAnnotationPresent(Table.class)) {
			Table table = clazz.getAnnotation(Table.class);
			tableName = table.name();
		} else {
			tableName = "";
		}
		String sql = "DROP TABLE IF EXISTS " + tableName;
		Log.d(TAG, "dropTable["+tableName+"]:" + sql);
		database.execSQL(sql);
	}

	public static <T> void createColumnByClasses(SQLiteDatabase db, Class<?>[] classes) {
		for (Class<?> clazz : classes)
			addColumn(db,clazz);
	}

	public static <T> void addColumn(SQLiteDatabase db, Class<T> clazz) {
		
		String tableName = "";
		
		if (clazz.isAnnotationPresent(Table.class)) {
			Table table = clazz.getAnnotation(Table.class);
			tableName = table.name();
		} else {
			tableName = "";
		}
		
		if (tableName == null || tableName.trim().length() == 0) {
			Log.d(TAG, "想要映射的实体[" + clazz.getName() + "],未注解@Table(name=\"?\"),被跳过");
			return;
		}

		Method[] methods = clazz.getDeclaredMethods();

		for (Method method : joinMethods(methods)) {

			if (!method.isAnnotationPresent(Column.class)) {
				continue;
			}

			Column cc = method.getAnnotation(Column.class);

			// Columns that already exist are skipped, so repeated runs add only what is missing.
			if (checkIfColumnExist(db, tableName, cc.name())) {
				continue;
			}

			StringBuffer sql = new StringBuffer();
			sql.append(" ALTER TABLE ");
			sql.append(tableName);
			sql.append(" ADD ");
			String type = cc.type().equals("") ? getColumnType(method.getReturnType()) : cc.type();
			sql.append(cc.name() + " " + type);
			if (cc.length() != 0)
				sql.append("(" + cc.length() + ")");
			if (!"".equals(cc.defaultValue()))
				sql.append(" DEFAULT " + cc.defaultValue());
			if (method.isAnnotationPresent(Id.class)) {
				sql.append(" primary key autoincrement");
			}
			sql.append(" ;");
			String alterTableSql = sql.toString();
			Log.d(TAG, "add column [" + cc.name() + "]: " + alterTableSql);
			db.execSQL(alterTableSql);
		}

	}

	public static List<Method> joinMethods(Method[] methods) {
		Map<String, Method> mappingMethods = new LinkedHashMap<String, Method>();
		for (Method mm : methods) {
			if (mm.isAnnotationPresent(Column.class)) {
				Column cc = mm.getAnnotation(Column.class);
				mappingMethods.put(cc.name(), mm);
			}
		}
		List<Method> fields = new ArrayList<Method>();

		for (String key : mappingMethods.keySet()) {
			Method mm = mappingMethods.get(key);
			if (mm.isAnnotationPresent(Id.class)) {
				fields.add(0, mm);
			} else {
				fields.add(mm);
			}
		}
		return fields;
	}

	/**
	 * Only String, int and Integer are told apart here; any other return type also becomes TEXT.
	 */
	private static String getColumnType(Class<?> clazz) {
		if (String.class == clazz) {
			return "TEXT";
		}
		if (int.class == clazz || Integer.class == clazz) {
			return "INTEGER";
		}
		return "TEXT";
	}

	private static boolean checkIfColumnExist(SQLiteDatabase db,
			String tableName, String columnName) {
		boolean result = false;
		Cursor cursor = null;
		try {
			// The table's own column names are compared (case-insensitively, as SQLite does), so
			// "id" is not found inside "userid".
			cursor = db.rawQuery("select * from " + tableName + " limit 0", null);
			if (null != cursor) {
				for (String name : cursor.getColumnNames()) {
					if (name.equalsIgnoreCase(columnName)) {
						result = true;
					}
				}
			}
		} catch (Exception e) {
			// A failed query counts as "column absent", so addColumn will still attempt the ALTER.
			Log.e(TAG, "checkIfColumnExist..." + e.getMessage());
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * 检查表是否存在
	 * 
	 * @param db
	 * @param tableName
	 * @return
	 */
	private static boolean checkIfTableExist(SQLiteDatabase db, String tableName) {

		boolean result = false;

		Cursor cursor = null;

		try {
			
			// The table name is bound as a parameter against sqlite_master; any matching row means
			// the table exists.
			cursor = db.rawQuery("select * from sqlite_master where type='table' and name= ?", new String[] { tableName });
			if (null != cursor && cursor.moveToFirst()) {
				result = true;
			}

		} catch (Exception e) {
			Log.e(TAG, "checkIfTableExist..." + e.getMessage());
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;

	}

}
