/*
 * Stores delivery organizations in a SQLite table and reads them back as DeliveryOrganization
 * objects. Writes go through one compiled insert-or-replace statement whose forty parameters are
 * bound in TABLE_COLUMNS order, and every read selects the same column list so the private
 * get(Cursor) mapper can read fields by position. The paging and search queries pass that mapper
 * and a caller-supplied adapter to DbDataHelper.get0, while the lookup by id walks its own cursor.
 * Bind indexes (1-based) and cursor indexes (0-based) both follow TABLE_COLUMNS, so a column
 * change must be made in all three places together.
 */
package ru.cymevo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.cymevo.data.DeliveryOrganization;
import ru.cymevo.data.OrganizationPhone;
import ru.cymevo.utils.DataUtils;
import ru.cymevo.utils.GenericCollectionAppendAdapter;

public class DbDeliveryOrganizationsHelper {
	public static String TABLE_NAME = "market_delivery_organizations";
	/**
	 * Forty columns, and insert supplies exactly forty placeholders; the column at position n is
	 * bound at index n+1 and read at cursor index n. The trailing space keeps the list apart from
	 * the text concatenated after it.
	 */
	private final static String TABLE_COLUMNS =
		"	 id," +
		"	 created_at," +
		"	 updated_at," +
		"	 organization_id," +
		"	 email," +
		"	 title," +
		"	 info," +
		"	 payment_methods," +
		"	 payment_card," +
		"	 highlight," +
		"	 promoted," +
		"	 phones," +
		"	 min_order_price," +
		"	 delivery_price," +
		"	 delivery_time," +
		"	 rating," +
		"	 address," +
		"	 website," +
		"	 logo," +
		"	 published," +
		"	 position," +
		"	 deleted," +
		"	 kitchen_ids," +
		"	 latitude," +
		"	 longitude," +
		"	 product_category_ids," +
		"	 work_time," +
		"	 work_monday," +
		"	 work_tuesday," +
		"	 work_wednesday," +
		"	 work_thursday," +
		"	 work_friday," +
		"	 work_saturday," +
		"	 work_sunday," +
		"	 work_always," +
		"	 bg_image," +
		"	 title_low," +
		"	 currency_code," +
		"	 votes_rating," +
		"	 votes_count ";

		/**
		 * Writes every element with insert or replace, so a row that collides on a unique or
		 * primary key replaces the stored one. Any failure surfaces as RuntimeException; otherwise
		 * it returns true. An empty list compiles the statement, executes nothing and still
		 * returns true.
		 */
		public static boolean insert(SQLiteDatabase db, boolean openTransaction, List<DeliveryOrganization> data) throws RuntimeException {
			DeliveryOrganization deliveryOrganization;
			// With false, no transaction is opened here, so rows join whatever transaction the
			// caller holds or each commit on its own.
			if(openTransaction)
				db.beginTransaction();

			try {
				SQLiteStatement stmt = null;
				try {
					// Compiled once and reused for every row, which avoids reparsing the SQL per
					// element.
					stmt = db.compileStatement(
							"insert or replace into " + " " + DbDeliveryOrganizationsHelper.TABLE_NAME +
							"(" + DbDeliveryOrganizationsHelper.TABLE_COLUMNS + " ) " +
							" values(" +
							"	 ?, ?, ?, ?, ?," +
							"	 ?, ?, ?, ?, ?," +
							"	 ?, ?, ?, ?, ?," +
							"	 ?, ?, ?, ?, ?," +
							"	 ?, ?, ?, ?, ?," +
							"	 ?, ?, ?, ?, ?," +
							"	 ?, ?, ?, ?, ?," +
							"	 ?, ?, ?, ?, ?" +
							" )"
					);
					for(int i=0; i<data.size(); i++) {
						deliveryOrganization = data.get(i);

						stmt.bindLong(1,  deliveryOrganization.id);
						stmt.bindLong(2,  deliveryOrganization.createdAt);
						stmt.bindLong(3,  deliveryOrganization.updatedAt);
						stmt.bindLong(4,  deliveryOrganization.organization_id);
						DbDataHelper.bindString(stmt, 5,  deliveryOrganization.email);
						DbDataHelper.bindString(stmt, 6,  deliveryOrganization.title);
						DbDataHelper.bindString(stmt, 7,  deliveryOrganization.info);
						// A null list here throws NullPointerException, which the catch below
						// wraps, so the rows after it are not written.
						DbDataHelper.bindString(stmt, 8,  DbDataHelper.makeMultiString(deliveryOrganization.payment_methods.toArray(new String[deliveryOrganization.payment_methods.size()])));
						DbDataHelper.bindString(stmt, 9,  DbDataHelper.makeMultiString(deliveryOrganization.payment_cards.toArray(new String[deliveryOrganization.payment_cards.size()])));
						DbDataHelper.bindBoolean(stmt, 10, deliveryOrganization.highlight);
						stmt.bindLong(11, deliveryOrganization.promoted);
						DbDataHelper.bindString(stmt, 12, DbDataHelper.makeMultiString(DataUtils.collection2StringArray(deliveryOrganization.phones)));
						stmt.bindDouble(13, deliveryOrganization.min_order_price);
						stmt.bindDouble(14, deliveryOrganization.delivery_price);
						stmt.bindLong(15, deliveryOrganization.delivery_time);
						stmt.bindLong(16, deliveryOrganization.rating);
						DbDataHelper.bindString(stmt, 17, deliveryOrganization.address);
						DbDataHelper.bindString(stmt, 18, deliveryOrganization.website);
						DbDataHelper.bindString(stmt, 19, deliveryOrganization.logo);
						stmt.bindLong(20, deliveryOrganization.published);
						stmt.bindLong(21, deliveryOrganization.position);
						DbDataHelper.bindBoolean(stmt, 22, deliveryOrganization.is_deleted);
						DbDataHelper.bindString(stmt, 23, DbDataHelper.makeMultiString(deliveryOrganization.kitchen_ids.toArray(new Long[deliveryOrganization.kitchen_ids.size()])));
						stmt.bindLong(24, deliveryOrganization.latitude);
						stmt.bindLong(25, deliveryOrganization.longitude);
						// product_category_ids is not stored
						stmt.bindNull(26);
						DbDataHelper.bindString(stmt, 27, deliveryOrganization.work_time);
						DbDataHelper.bindString(stmt, 28, deliveryOrganization.workSchedule.work_monday);
						DbDataHelper.bindString(stmt, 29, deliveryOrganization.workSchedule.work_tuesday);
						DbDataHelper.bindString(stmt, 30, deliveryOrganization.workSchedule.work_wednesday);
						DbDataHelper.bindString(stmt, 31, deliveryOrganization.workSchedule.work_thursday);
						DbDataHelper.bindString(stmt, 32, deliveryOrganization.workSchedule.work_friday);
						DbDataHelper.bindString(stmt, 33, deliveryOrganization.workSchedule.work_saturday);
						DbDataHelper.bindString(stmt, 34, deliveryOrganization.workSchedule.work_sunday);
						DbDataHelper.bindBoolean(stmt, 35, deliveryOrganization.workSchedule.work_always);
						DbDataHelper.bindString(stmt, 36, deliveryOrganization.bg_image);
						// title_low keeps a lowercase copy of the title, or an empty string when
						// the title is null, for the like filters in get1 and findOrganizations.
						DbDataHelper.bindString(stmt, 37, deliveryOrganization.title == null ? "" : deliveryOrganization.title.toLowerCase());
						DbDataHelper.bindString(stmt, 38, deliveryOrganization.currency_code);
						stmt.bindDouble(39, deliveryOrganization.votes_rating);
						stmt.bindLong(40, deliveryOrganization.votes_count);

						stmt.execute();
						// Every index is rebound on each pass, including the null at 26, so
						// clearing only resets parameters before the next row.
						stmt.clearBindings();
					}

					// Reached only after every row executed; an exception skips it, so the
					// transaction ends without being marked successful.
					if(openTransaction)
						db.setTransactionSuccessful();
				}
				catch(Throwable th) {
					// Every Throwable, errors included, is wrapped so callers only need to handle
					// RuntimeException.
					throw new RuntimeException(th);
				}
				finally {
					if(stmt != null)
						stmt.close();
					stmt = null;
				}
			}
			finally {
				// Runs after the statement is closed, whether or not the rows were written.
				if(openTransaction)
					DBHelper.endTransaction(db);
			}

			return true;
		}

	/**
	 * Returns one page of visible rows (deleted not 1, published not 0) whose colName value is
	 * greater than lastValue, ascending, at most limit rows. For example, colName updated_at,
	 * lastValue 1000, limit 20 gives the first 20 rows updated after 1000; the next call passes
	 * the last row's updated_at. colName is spliced into the SQL as written.
	 */
	public static <ResultType> ResultType get(SQLiteDatabase db, int limit, String colName, long lastValue, GenericCollectionAppendAdapter<DeliveryOrganization, ResultType> adapter) throws RuntimeException {
		String SQL =
				"select " +
				DbDeliveryOrganizationsHelper.TABLE_COLUMNS +
				" from " +
				DbDeliveryOrganizationsHelper.TABLE_NAME +
				" where " +
				" 	 deleted != 1 " +
				"	 and published != 0 " +
				"	 and " + colName + " > " + String.valueOf(lastValue) +
				" order by " +
				"	 " + colName + " asc " +
				" limit " +
				"	 " + String.valueOf(limit);

		// The reader maps each row through get(Cursor); the adapter collects the rows and its
		// result is returned.
		return DbDataHelper.get0(db, SQL,
			new DbDataHelper.DBCursorReader<DeliveryOrganization>() {
				@Override
				public DeliveryOrganization get(Cursor cursor) {
					return DbDeliveryOrganizationsHelper.get(cursor);
				}
			},
			adapter
		);
	}

	/**
	 * Returns visible rows with position at least minPosition and id greater than lastItemId,
	 * sorted by position then id, at most limit rows. A null or empty categoryTitle adds no title
	 * filter.
	 */
	public static <ResultType> ResultType get1(SQLiteDatabase db, int minPosition, long lastItemId, int limit, String categoryTitle, GenericCollectionAppendAdapter<DeliveryOrganization, ResultType> adapter) throws RuntimeException {
		String pattern = "";
		if(!TextUtils.isEmpty(categoryTitle)) {
			// quotes are doubled so the title cannot break out of the SQL literal
			String title = categoryTitle.toLowerCase().replace("'", "''");
			// The term is lowercased before matching, so "Pizza" becomes the pattern '%pizza%' and
			// matches either column; a percent sign or underscore in the title still acts as a
			// wildcard.
			pattern =  "	 and (title like '%" + title + "%' or title_low like '%" + title + "%')";
		}

		String SQL =
				"select " +
				DbDeliveryOrganizationsHelper.TABLE_COLUMNS +
				" from " +
				DbDeliveryOrganizationsHelper.TABLE_NAME +
				" where " +
				" 	 deleted != 1 " +
				"	 and published != 0 " +
				"	 and position >= " + String.valueOf(minPosition) +
				"    and id > " + String.valueOf(lastItemId) +
				pattern +
				" order by " +
				"	 position asc " +
				"    , id asc" +
				" limit " +
				"	 " + String.valueOf(limit);

		return DbDataHelper.get0(db, SQL,
			new DbDataHelper.DBCursorReader<DeliveryOrganization>() {
				@Override
				public DeliveryOrganization get(Cursor cursor) {
					return DbDeliveryOrganizationsHelper.get(cursor);
				}
			},
			adapter
		);
	}

	/**
	 * Matches the id column, not organization_id, and applies no deleted or published filter, so
	 * hidden rows are returned too. Gives null when no row matches.
	 */
	public static DeliveryOrganization get(SQLiteDatabase db, long organization_id) throws RuntimeException {
		String SQL =
				"select " +
				DbDeliveryOrganizationsHelper.TABLE_COLUMNS +
				" from " +
				DbDeliveryOrganizationsHelper.TABLE_NAME +
				" where " +
				" 	id = " + organization_id;

		DeliveryOrganization data = null;
		Cursor cursor = db.rawQuery(SQL, null);
		if(cursor != null) {
			// The break keeps only the first row; the id filter yields at most one in practice
			// only if id is unique.
			while(cursor.moveToNext()) {
				data = DbDeliveryOrganizationsHelper.get(cursor);
				break;
			}
		}

		if(cursor != null) {
			cursor.close();
			cursor = null;
		}

		return data;
	}

	/**
	 * Expects a cursor positioned on a row selected with TABLE_COLUMNS; fieldIndex starts at -1 so
	 * the first pre-increment reads column 0.
	 */
	private static DeliveryOrganization get(Cursor cursor) {
		DeliveryOrganization data = new DeliveryOrganization();
		int fieldIndex = -1;

		data.id = cursor.getLong(++fieldIndex); //0
		data.createdAt = cursor.getLong(++fieldIndex); //1
		data.updatedAt = cursor.getLong(++fieldIndex); //2
		data.organization_id = cursor.getLong(++fieldIndex); //3
		data.email = DbDataHelper.getString(cursor, ++fieldIndex); //4
		data.title = DbDataHelper.getString(cursor, ++fieldIndex); //5
		data.info = DbDataHelper.getString(cursor, ++fieldIndex); //6
		// Arrays.asList is fixed-size, so copying into an ArrayList gives a list callers can grow.
		data.payment_methods = new ArrayList<>(Arrays.asList(DbDataHelper.parseStringFromMultiString(DbDataHelper.getString(cursor, ++fieldIndex), false))); //7
		data.payment_cards = new ArrayList<>(Arrays.asList(DbDataHelper.parseStringFromMultiString(DbDataHelper.getString(cursor, ++fieldIndex), false))); //8
		data.highlight = DbDataHelper.getBoolean(cursor, ++fieldIndex); //9
		data.promoted = cursor.getInt(++fieldIndex); //10
		// The stored strings are turned back into OrganizationPhone objects through
		// OrganizationPhone.makeArrayFromStringArray.
		data.phones = new ArrayList<>(Arrays.asList(OrganizationPhone.makeArrayFromStringArray(DbDataHelper.parseStringFromMultiString(DbDataHelper.getString(cursor, ++fieldIndex), false)))); //11
		data.min_order_price = cursor.getFloat(++fieldIndex); //12
		data.delivery_price = cursor.getFloat(++fieldIndex); //13
		data.delivery_time = cursor.getInt(++fieldIndex); //14
		data.rating = cursor.getInt(++fieldIndex); //15
		data.address = DbDataHelper.getString(cursor, ++fieldIndex); //16
		data.website = DbDataHelper.getString(cursor, ++fieldIndex); //17
		data.logo = DbDataHelper.getString(cursor, ++fieldIndex); //18
		data.published = cursor.getInt(++fieldIndex); //19
		data.position = cursor.getInt(++fieldIndex); //20
		data.is_deleted = DbDataHelper.getBoolean(cursor, ++fieldIndex); //21
		data.kitchen_ids = new ArrayList<>(Arrays.asList(DbDataHelper.parseLongFromMultiString(DbDataHelper.getString(cursor, ++fieldIndex), false))); //22
		data.latitude = cursor.getInt(++fieldIndex); //23
		data.longitude = cursor.getInt(++fieldIndex); //24
		// Skipped because insert always binds null for this column.
		++fieldIndex; //25, product_category_ids is not read
		data.work_time = DbDataHelper.getString(cursor, ++fieldIndex); //26
		data.workSchedule.work_monday = DbDataHelper.getString(cursor, ++fieldIndex); //27
		data.workSchedule.work_tuesday = DbDataHelper.getString(cursor, ++fieldIndex); //28
		data.workSchedule.work_wednesday = DbDataHelper.getString(cursor, ++fieldIndex); //29
		data.workSchedule.work_thursday = DbDataHelper.getString(cursor, ++fieldIndex); //30
		data.workSchedule.work_friday = DbDataHelper.getString(cursor, ++fieldIndex); //31
		data.workSchedule.work_saturday = DbDataHelper.getString(cursor, ++fieldIndex); //32
		data.workSchedule.work_sunday = DbDataHelper.getString(cursor, ++fieldIndex); //33
		data.workSchedule.work_always = DbDataHelper.getBoolean(cursor, ++fieldIndex); //34
		data.bg_image = DbDataHelper.getString(cursor, ++fieldIndex); //35
		// title_low is read and discarded; the call only keeps fieldIndex in step with the column
		// list.
		DbDataHelper.getString(cursor, ++fieldIndex); //36
		data.currency_code = DbDataHelper.getString(cursor, ++fieldIndex); //37
		data.votes_rating = cursor.getDouble(++fieldIndex); //38
		data.votes_count = cursor.getLong(++fieldIndex); //39

		return data;
	}

	/**
	 * Substring search on title_low with no deleted or published filter, no order and no limit. A
	 * null query throws NullPointerException; an empty one gives '%%', which matches every row
	 * whose title_low is not null, and insert stores an empty string for a null title.
	 */
	public static <ResultType> ResultType findOrganizations(SQLiteDatabase db, String query, GenericCollectionAppendAdapter<DeliveryOrganization, ResultType> adapter) {
		String SQL =
				"select " +
				DbDeliveryOrganizationsHelper.TABLE_COLUMNS +
				" from " +
				DbDeliveryOrganizationsHelper.TABLE_NAME+
				" where " +
				" title_low like '%" + query.toLowerCase().replace("'", "''") + "%'";

		return DbDataHelper.get0(db, SQL,
			new DbDataHelper.DBCursorReader<DeliveryOrganization>() {
				@Override
				public DeliveryOrganization get(Cursor cursor) {
					return DbDeliveryOrganizationsHelper.get(cursor);
				}
			},
			adapter
		);
	}
}
