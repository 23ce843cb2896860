/*
 * Stores organization background colors in organizations_background_colors and reads them back.
 * insert writes a whole list inside one transaction with one compiled statement, and deleteColors
 * empties the table. Both readers run the shared query that selects non-deleted rows. getColors
 * returns the raw rows from get(Cursor). getColorDrawables drops incomplete rows, parses both
 * color strings, maps the code to a tier type and keys each result by id. Each reader returns null
 * when rawQuery gives no cursor.
 */
package ru.cymevo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import ru.cymevo.data.OrganizationColor;
import ru.cymevo.data.OrganizationColorDrawable;

public class DbOrganizationColorsHelper {
	public static String TABLE_NAME = "organizations_background_colors"; 
	
	/**
	 * The order of this select list fixes the column indexes 0 to 7 that get(Cursor) reads, so
	 * both must change together.
	 */
	private static final String query = 
			 "select id, title, code, color_start, color_end, is_deleted, created_at, updated_at "
			+  "from organizations_background_colors "
			+ "where is_deleted=0";
	
	private static final String CODE_GOLD = "gold";
	private static final String CODE_SILVER = "silver";
	private static final String CODE_BRONZE = "bronze";

	public static boolean deleteColors(
			SQLiteDatabase mainDMDatabase) {
		
		mainDMDatabase.execSQL("delete from organizations_background_colors");
		return true;
	}
	
	/**
	 * Every row goes through the same compiled statement inside one transaction. Any failure,
	 * including a bind error, is rethrown wrapped in a RuntimeException. The finally block then
	 * closes the statement and ends the transaction without setTransactionSuccessful having been
	 * reached.
	 */
	public static boolean insert(SQLiteDatabase mainDMDatabase,
			List<OrganizationColor> colorList) throws RuntimeException {

		mainDMDatabase.beginTransaction();

		SQLiteStatement insertStatement = null;
		String query = "";
		try {
			query = "insert or replace into organizations_background_colors("
					+ "id, " //1
					+ "title, " //2
					+ "code, " //3
					+ "color_start, " //4
					+ "color_end, " //5
					+ "is_deleted, " //6
					+ "created_at, " //7
					+ "updated_at" //8
					+ ") values(" + "?, " + "?, "  + "?, "  + "?, "  + "?, "
					+ "?, " + "?, "  + "?)";

			insertStatement = mainDMDatabase.compileStatement(query);

			for (OrganizationColor c : colorList) {

				insertStatement.bindLong(1, c.id);
				// Android's bindString throws IllegalArgumentException on null, so a row with a
				// null title, code or color string aborts the whole batch.
				insertStatement.bindString(2,c. title);
				insertStatement.bindString(3, c.code);
				insertStatement.bindString(4, c.colorStart);
				insertStatement.bindString(5, c.colorEnd);
				insertStatement.bindLong(6, c.isDeleted );
				insertStatement.bindLong(7, c.createdAt);
				insertStatement.bindLong(8, c.updatedAt);
				
				insertStatement.execute();
				// Bindings are cleared so values from one row cannot carry over into the next
				// execute.
				insertStatement.clearBindings();
			}

			mainDMDatabase.setTransactionSuccessful();
		} catch (Throwable t) {
			throw new RuntimeException(t);
		} finally {
			if (insertStatement != null)
				insertStatement.close();
			DBHelper.endTransaction(mainDMDatabase);
		}
		return true;
	}

	
	/**
	 * Rows with a non-positive id or an empty start or end color are skipped. Color.parseColor
	 * turns a string such as "#FF0000" into 0xFFFF0000 and throws IllegalArgumentException on text
	 * it cannot parse. That exception leaves this method after the finally block has closed the
	 * cursor.
	 */
	public static SparseArray<OrganizationColorDrawable> getColorDrawables(SQLiteDatabase database) {
		
		Cursor cursor = database.rawQuery(query, null);
		
		SparseArray<OrganizationColorDrawable> drawables = null;
		if (cursor != null) {
			drawables = new SparseArray<OrganizationColorDrawable>();
			OrganizationColor color;
			OrganizationColorDrawable drawable;
			try {
			while (cursor.moveToNext()) {
				color = get(cursor);
				if(color == null) {
					continue;
				}
				if(color.id <= 0) {
					continue;
				}
				if(TextUtils.isEmpty(color.colorStart)) {
					continue;
				}
				if(TextUtils.isEmpty(color.colorEnd)) {
					continue;
				}
				
				drawable = new OrganizationColorDrawable();
				drawable.type = getType(color.code);
				drawable.colorStart = Color.parseColor(color.colorStart);
				drawable.colorEnd = Color.parseColor(color.colorEnd);
				
				// SparseArray keys are ints, so the long id is narrowed here, and a later row with
				// the same id overwrites the earlier one.
				drawables.put((int)color.id, drawable);
			}
			} finally {
				cursor.close();
			}
		}
		return drawables;
	}

	/**
	 * The match is exact and case-sensitive: the equal-length check plus regionMatches over that
	 * full length amounts to equals. For example "gold" gives TYPE_GOLD while "Gold" or "golden"
	 * gives TYPE_UNKNOWN.
	 */
	private static int getType(String code) {
		if(code == null) {
			return OrganizationColorDrawable.TYPE_UNKNOWN;
		}
		int len = code.length();
		if(len == 0) {
			return OrganizationColorDrawable.TYPE_UNKNOWN;
		}
		if(len == CODE_GOLD.length() && code.regionMatches(0, CODE_GOLD, 0, len)) {
			return OrganizationColorDrawable.TYPE_GOLD;
		}
		if(len == CODE_SILVER.length() && code.regionMatches(0, CODE_SILVER, 0, len)) {
			return OrganizationColorDrawable.TYPE_SILVER;
		}
		if(len == CODE_BRONZE.length() && code.regionMatches(0, CODE_BRONZE, 0, len)) {
			return OrganizationColorDrawable.TYPE_BRONZE;
		}
		return OrganizationColorDrawable.TYPE_UNKNOWN;
	}
	
	
	/**
	 * Unlike getColorDrawables, every non-deleted row is returned unfiltered, with the list
	 * presized from the cursor's row count.
	 */
	public static ArrayList<OrganizationColor> getColors(SQLiteDatabase database) {
		Cursor cursor = database.rawQuery(query, null);
		ArrayList<OrganizationColor> colorList = null;
		if (cursor != null) {
			colorList = new ArrayList<OrganizationColor>(cursor.getCount());
			while (cursor.moveToNext()) {
				colorList.add(get(cursor));
			}
			cursor.close();
		}
		return colorList;
	}
	
	/**
	 * NULL timestamps become 0 and NULL text columns become null, while id and is_deleted are read
	 * without a null check.
	 */
	private static OrganizationColor get(Cursor cursor) {
		OrganizationColor organizationColor = new OrganizationColor();
		organizationColor.id = cursor.getLong(0);
		organizationColor.title = cursor.isNull(1) ? null : cursor.getString(1);
		organizationColor.code = cursor.isNull(2) ? null : cursor.getString(2);
		organizationColor.colorStart = cursor.isNull(3) ? null : cursor.getString(3);
		organizationColor.colorEnd = cursor.isNull(4) ? null : cursor.getString(4);
		organizationColor.isDeleted = cursor.getInt(5) ;
		organizationColor.createdAt = cursor.isNull(6) ? 0 : cursor.getLong(6);
		organizationColor.updatedAt = cursor.isNull(7) ? 0 : cursor.getLong(7);
		return organizationColor;
	}
}
