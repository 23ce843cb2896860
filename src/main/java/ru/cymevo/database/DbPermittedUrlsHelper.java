/*
 * Keeps a set of URLs in PERMITTED_URLS: isExists checks for an exact match, and insert adds one
 * URL inside its own transaction.
 */
package ru.cymevo.database;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import ru.beldelix._DBHelper;

public class DbPermittedUrlsHelper {
	final private static String TABLE_NAME = "PERMITTED_URLS";

	public static boolean isExists(SQLiteDatabase mainDMDatabase, String request) {
		// String.valueOf turns a null request into the text "null", and sqlEscapeString quotes the
		// value before it is placed in the SQL. The query returns 1 when a row matches, and 0 is
		// passed as the fallback value.
		String query = "SELECT 1 FROM "+	TABLE_NAME	+	" WHERE url=" + DatabaseUtils.sqlEscapeString(String.valueOf(request)) + " LIMIT 1";
		return (0 != _DBHelper.simpleQueryForLong(mainDMDatabase, query, 0));
	}

	public static boolean insert(SQLiteDatabase db, String url) {

		db.beginTransaction();

		SQLiteStatement insertStatement = null;

		try {
			// The insert query
			final String insertStmt = "INSERT OR REPLACE INTO "+	TABLE_NAME	+	"(url) values(?)";

			insertStatement = db.compileStatement(insertStmt);
			insertStatement.bindString(1, url);

			insertStatement.execute();

			db.setTransactionSuccessful();
		} catch (Throwable e) {
			System.err.print(e.toString());
			return false;
		} finally {
			if (insertStatement != null)
				insertStatement.close();
			DBHelper.endTransaction(db);
		}
		return true;
	}
}
