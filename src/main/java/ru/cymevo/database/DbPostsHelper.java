/*
 * Persists posts in POSTS and tracks which ones were read through rows in post_status. update
 * resyncs the table in one transaction: it marks every row deleted, upserts the given list, then
 * calls DbDataHelper.clearTable. Reads join posts with post_status to derive an unread flag, keep
 * only published non-deleted posts and map each row with get(Cursor) into a caller-supplied
 * adapter. Other methods set single counters, maintain the lowercase text_low search column and
 * mark posts read or unread.
 */
package ru.cymevo.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.cymevo.data.Post;
import ru.cymevo.utils.GenericCollectionAppendAdapter;
import ru.beldelix.LongValueItem;
import ru.beldelix._DBHelper;

public class DbPostsHelper {

	public static String TABLE_NAME = "POSTS";
	
	
	/**
	 * Each step runs only if the previous one returned true, and the transaction is marked
	 * successful only when all three did. insert is called with inTransaction false so that it
	 * joins this transaction instead of opening its own. A RuntimeException sets ret to false, so
	 * the finally block skips setTransactionSuccessful, and the exception is rethrown.
	 */
	public static boolean update(SQLiteDatabase db, List<Post> reports) {
		boolean ret = true;

		try {
			db.beginTransaction();

			if (true == ret
					&& _DBHelper.executeUpdateDelete(db, "update " + TABLE_NAME
							+ " set deleted=1"))
				ret = true;
			else
				ret = false;

			if (true == ret && insert(db, false, reports))
				ret = true;
			else
				ret = false;

			if (true == ret
					&& DbDataHelper.clearTable(db, null, TABLE_NAME, false))
				ret = true;
			else
				ret = false;

		} catch (RuntimeException e) {
			ret = false;
			throw e;
		} finally {
			if (true == ret)
				db.setTransactionSuccessful();

			DBHelper.endTransaction(db);

		}
		return ret;
	}
	
	/**
	 * With inTransaction true this method begins, commits and ends its own transaction; with false
	 * it leaves that to the caller. Nullable text columns get bindNull. userId is bound directly,
	 * so a null userId throws, and the throw surfaces as a RuntimeException.
	 */
	public static boolean insert(SQLiteDatabase db, boolean inTransaction,
			List<Post> reports) throws RuntimeException {

		if (inTransaction)
			db.beginTransaction();

		SQLiteStatement insertStatement = null;
		String insertStmt = "";
		try {
			// The insert query
			insertStmt = "insert or replace into posts(id, user_id, _text, image, status, like_count, "
					+ "is_anonymous, author_name, avatar, author_type, tags, created_at, "
					+ "updated_at, deleted, shared_count, comments_count, published_at, "
					+ "base_user_id, text_low) " +

					" values(?, ?, ?, ?, ?, ?, " + "?, ?, ?, ?, ?, ?, "
					+ "?, ?, ?, ?, ?, ?, ?)";

			insertStatement = db.compileStatement(insertStmt);

			for (Post post : reports) {

				/* 1 */insertStatement.bindLong(1, post.id); //id
				/* 2 */insertStatement.bindString(2, post.userId);
				/* 3 */
				if (post.postText != null)
					insertStatement.bindString(3, post.postText);
				else
					insertStatement.bindNull(3);
				/* 4 */
				if (post.image != null)
					insertStatement.bindString(4, post.image);
				else
					insertStatement.bindNull(4);
				/* 5 */insertStatement.bindLong(5, post.status);
				/* 6 */insertStatement.bindLong(6, post.likeCount);
				/* 7 */insertStatement.bindLong(7, post.isAnonymous ? 1 : 0);
				/* 8 */
				if (post.authorName != null)
					insertStatement.bindString(8, post.authorName);
				else
					insertStatement.bindNull(8);
				/* 9 */
				if (post.avatar != null)
					insertStatement.bindString(9, post.avatar);
				else
					insertStatement.bindNull(9);
				/* 10 */insertStatement.bindLong(10, post.authorType);
				/* 11 */
				if (post.tagsList != null)
					insertStatement.bindString(11, post.tagsList);
				else
					insertStatement.bindNull(11);
				/* 12 */insertStatement.bindLong(12, post.createdAt);
				/* 13 */insertStatement.bindLong(13, post.updatedAt);
				/* 14 */insertStatement.bindLong(14, post.isDeleted ? 1 : 0);
				/* 15 */insertStatement.bindLong(15, post.sharedCount); //shared_count
				/* 16 */insertStatement.bindLong(16, post.commentsCount);
				/* 17 */insertStatement.bindLong(17, post.publishedAt);
				/* 18 */
				if (post.baseUserId != null && post.baseUserId.length() != 0)
					insertStatement.bindString(18, post.baseUserId);
				else
					insertStatement.bindNull(18);
					
				// text_low stores a lowercase copy of the text for case-insensitive search. For
				// example, "Hello World" is stored as "hello world". Null or empty text is stored
				// as "", so rows written here never leave text_low null.
				if(post.postText != null && post.postText.length() != 0)
					insertStatement.bindString(19, post.postText.toLowerCase());
				else
					insertStatement.bindString(19, "");

				insertStatement.execute();
				insertStatement.clearBindings();
			}

			if (inTransaction)
				db.setTransactionSuccessful();
		} catch (Throwable e) {
			throw new RuntimeException(e);
		} finally {
			if (insertStatement != null)
				insertStatement.close();
			if (inTransaction)
				DBHelper.endTransaction(db);
		}
		return true;
	}

	/**
	 * Both numbers are concatenated straight into the SQL, and the result is whatever
	 * _DBHelper.executeUpdateDelete reports.
	 */
	public static boolean setSharedCount(SQLiteDatabase db, long postId, int sharedCount) {
		String query = "update posts set shared_count = " + String.valueOf(sharedCount) +
				 " where id = " + String.valueOf(postId);
		return _DBHelper.executeUpdateDelete(db, query);
	}

	public static boolean setPostLikeCount(SQLiteDatabase db, long postId, int likeCount) {
		String query = "update posts set like_count = " + String.valueOf(likeCount) +
				 " where id = " + String.valueOf(postId);
		
		return _DBHelper.executeUpdateDelete(db, query);
	}

	public static boolean setPostCommentsCount(SQLiteDatabase db, long postId, int commentsCount) {
		String query = "update posts set comments_count = " + String.valueOf(commentsCount) +
				 " where id = " + String.valueOf(postId);
		
		return _DBHelper.executeUpdateDelete(db, query);
	}
	
	/**
	 * This one targets the comments table, not posts.
	 */
	public static boolean setCommentLikeCount(SQLiteDatabase mainDMDatabase,
			long commentId, int likeCount) {
		String query = "update comments set like_count = " + likeCount
				+ " where id = " + commentId;

		return _DBHelper.executeUpdateDelete(mainDMDatabase, query);
	}
	
	/**
	 * When onlyAuthorized is set, only posts whose user_id or base_user_id appears in
	 * social_net_auth are kept. The limit and offset go to buildQuery, where 0 means the clause is
	 * left out.
	 */
	public static <Result> Result get(SQLiteDatabase db, int limit, int offset, boolean onlyAuthorized, GenericCollectionAppendAdapter<Post, Result> adapter) {		
		String onlyAuthorizedFilter = !onlyAuthorized ? null : " AND (user_id in (select user_id from social_net_auth) or base_user_id in (select base_user_id from social_net_auth) ) ";
		String query = buildQuery(limit, offset, onlyAuthorizedFilter);
		return readCursor(db, adapter, query);
	}
		
	/**
	 * This reads one page by key: it takes rows whose primaryFieldName is below cursorValue,
	 * newest first. For example, "published_at", 1000 and limit 20 return the 20 posts published
	 * just before 1000. Search text is lowercased, wrapped in % and escaped, so it matches any
	 * substring of text_low. primaryFieldName and filter are inserted as raw SQL.
	 */
	public static <ResultType> ResultType get1(SQLiteDatabase db, String primaryFieldName, long cursorValue, int limit, String text, String filter, GenericCollectionAppendAdapter<Post, ResultType> adapter)  throws RuntimeException {

		final String textCondition = true == TextUtils.isEmpty(text) ? "" : "     and (p.text_low like " + DatabaseUtils.sqlEscapeString("%" + text.toLowerCase() + "%") + ")";
		final String filterCondition = true == TextUtils.isEmpty(filter) ? "" : "     and ("+filter+")";
		
		ResultType ret = null;

		// Unlike buildQuery, the limit is always emitted here, so a limit of 0 returns no rows.
		// The select list order must match the indexes read by get(Cursor), with the derived
		// unread flag at 16.
		final String query =  "select      p.id, p.user_id, p._text, p.image, p.status, p.like_count, p.is_anonymous, p.author_name, p.avatar, p.author_type, p.tags, p.created_at, p.updated_at, p.deleted, p.shared_count, p.comments_count, (case when ps.post_id isnull then 1 else 0 end) unread, p.published_at, p.base_user_id " +
				" from posts p left outer join post_status ps on p.id = ps.post_id" +
				"  where " +
				"     p.deleted != 1 " +
				"     and p.status = "+ String.valueOf(Post.STATUS_PUBLISHED) + 
				"     and p."+primaryFieldName+"<" + String.valueOf(cursorValue) +
				textCondition +
				filterCondition +
				" order by  p."+primaryFieldName+"  desc " +
				" limit" +
				"      " + String.valueOf(limit);
				
				
		// The anonymous reader forwards each row to get(Cursor), and DbDataHelper.get0 feeds the
		// results into the adapter.
		ret = DbDataHelper.get0(db, query, new DbDataHelper.DBCursorReader<Post>() {
			@Override
			public Post get(Cursor cursor) {
				return DbPostsHelper.get(cursor);
			}
		}, adapter);

		return ret;
	}
	
	/**
	 * Each row is appended to the adapter, the cursor is closed after the loop, and the adapter's
	 * collection is returned even when no cursor was obtained.
	 */
	private static <Result> Result readCursor(SQLiteDatabase db, GenericCollectionAppendAdapter<Post, Result> collection, String query) {
		
		Cursor c = db.rawQuery(query, null);

		if (c != null) {

			while (c.moveToNext()) {
				collection.add(get(c));
			}
			c.close();
		}
		return collection.getCollection();
	}

	@NonNull
	private static String buildQuery(int limit, int offset, String filter) {
		StringBuilder query = new StringBuilder(146);
		query.append("select ");
		query.append(" p.id, p.user_id, p._text, p.image, p.status, p.like_count, p.is_anonymous, p.author_name, p.avatar, p.author_type, p.tags, p.created_at, p.updated_at, p.deleted, p.shared_count, p.comments_count, (case when ps.post_id isnull then 1 else 0 end) unread, p.published_at, p.base_user_id ");
		query.append(" from posts p left outer join post_status ps on p.id = ps.post_id");
		query.append(" where ");
		query.append("p.deleted != 1");
		query.append(" and p.status = ");
		query.append(Post.STATUS_PUBLISHED);
		if(filter != null) {
			query.append(filter);
		}
		query.append(" order by p.published_at desc, p.created_at desc");
		
		// A zero limit or offset omits that clause entirely. For example, limit 10 and offset 20
		// append " limit 10 offset 20".
		if(limit != 0) {
			query.append(" limit ");
			query.append(limit);
		}
		if(offset != 0) {
			query.append(" offset ");
			query.append(offset);
		}
		return query.toString();
	}
	
	/**
	 * A post counts as unread when it is published, not deleted and has no row in post_status.
	 */
	public static int getUnreadCount(SQLiteDatabase db) {
		String query = "SELECT COUNT(id) FROM posts n WHERE "
				+ "    n.id not in " + "(select ns.post_id from post_status ns)"
				+ "    and n.status = " + String.valueOf(Post.STATUS_PUBLISHED)
				+ "    and n.deleted != 1";

		return (int) _DBHelper.simpleQueryForLong(db, query, 0);

	}

	public static int getReadCount(SQLiteDatabase db) {

		// This counts every post_status row, whatever the state of the post it refers to.
		String query = "SELECT COUNT(post_id) FROM post_status";

		return (int) _DBHelper.simpleQueryForLong(db, query, 0);
	}
	

	public static int getTextLowNullCount(SQLiteDatabase db) {

		String query = "SELECT COUNT(*) FROM posts where text_low is null";
		
		return (int) _DBHelper.simpleQueryForLong(db, query, 0);
	}
	/**
	 * Returns the id and original text of rows whose text_low is still null, for use with
	 * setTextLowValues. The result is null when no cursor is obtained.
	 */
	public static ArrayList<LongValueItem> getTextLowEmptyPosts(SQLiteDatabase db) {
	
		String query = "SELECT ID, _text FROM posts where text_low is null";
		Cursor c = db.rawQuery(query, null);

		if (c != null) {
			ArrayList<LongValueItem> collection = new ArrayList<LongValueItem>(c.getCount());
			long id;
			String text;
			while (c.moveToNext()) {
				id = c.getLong(0); 
				text =  c.isNull(1) ? null : c.getString(1);
				collection.add(new LongValueItem(id, text));
			}
			c.close();
			return collection;
		}
		return null;
	}
	
	/**
	 * A null or empty collection returns before any transaction is opened. Errors, including a
	 * null item.value rejected by bindString, are printed and swallowed, and the transaction then
	 * ends without being marked successful.
	 */
	public static void setTextLowValues(SQLiteDatabase db, ArrayList<LongValueItem> collection) {
		if(collection == null) {
			return;
		}
		if(collection.size() == 0) {
			return;
		}
		
		String query = " update posts set text_low = ? where id = ?";
		
		db.beginTransaction();
		
		SQLiteStatement updateStatement = null;
		try {
			updateStatement = db.compileStatement(query);
			
			for(LongValueItem item : collection) {
				updateStatement.bindString(1, item.value);
				updateStatement.bindLong(2, item.id);
				updateStatement.execute();
				updateStatement.clearBindings();
			}
			db.setTransactionSuccessful();
		}
		catch(Throwable e) {
			System.err.print(e.toString());
		}
		finally {
			if (updateStatement != null)
				updateStatement.close();
			DBHelper.endTransaction(db);
		}
	}
	
	/**
	 * true inserts a post_status row for every post, marking all of them read, and false deletes
	 * all rows, marking every post unread.
	 */
	public static boolean setReadStatus(SQLiteDatabase db, boolean status) {

		if (true == status) {
			String query = "insert or replace into post_status (post_id) select id from posts";
			return _DBHelper.executeUpdateDelete(db, query);
		} else {
			return _DBHelper.executeUpdateDelete(db, "delete from post_status");
		}
	}

	/**
	 * Insert-or-replace makes repeated calls for the same post harmless. Errors are logged and
	 * returned as false.
	 */
	public static boolean markAsRead(SQLiteDatabase db, long postId) {
		try {
			db.execSQL("insert or replace into post_status(post_id) values("
					+ postId + ")");
			return true;
		} catch (Throwable e) {
			Log.e("DbPostsHelper", "update post_status error", e);
			return false;
		}
	}

	
	/**
	 * Indexes 0 to 18 follow the select lists in get1 and buildQuery. unread is true when the left
	 * join found no post_status row.
	 */
	private static Post get(Cursor cursor) {
		Post post = new Post();
		post.id = cursor.getLong(0);
		post.userId = cursor.isNull(1) ? null : cursor.getString(1);
		post.postText = cursor.isNull(2) ? null : cursor.getString(2);
		post.image = cursor.isNull(3) ? null : cursor.getString(3);
		post.status = cursor.getInt(4);
		post.likeCount =cursor.getInt(5);
		post.isAnonymous = cursor.getInt(6) == 1;
		post.authorName = cursor.isNull(7) ? null : cursor.getString(7);
		post.avatar = cursor.isNull(8) ? null : cursor.getString(8);
		post.authorType = cursor.getInt(9);
		post.tagsList = cursor.isNull(10) ? null : cursor.getString(10);
		post.createdAt = cursor.getLong(11);
		post.updatedAt = cursor.getLong(12);
		post.isDeleted = cursor.getInt(13) == 1;
		post.sharedCount = cursor.getInt(14);
		post.commentsCount = cursor.getInt(15);
		post.unread = cursor.getInt(16) == 1;
		post.publishedAt = cursor.getLong(17);
		post.baseUserId = cursor.isNull(18) ?  null  :  cursor.getString(18);
		return post;
	}

	/**
	 * This uses the shared list query with limit 1 and an id filter, so it returns null for a post
	 * that is missing, deleted or not published.
	 */
	public static Post getById(SQLiteDatabase db, long id) {
		String query = buildQuery(1,0, " AND ID="+id);
		Cursor cursor = db.rawQuery(query, null);
		Post post = null;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				post = get(cursor);
			}
			cursor.close();
		}
		return post;
	}
}
