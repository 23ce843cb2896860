/*
 * Stores and reads comment rows in a local SQLite database, along with the read state that the
 * comments_status table keeps. The insert method writes comment objects through one compiled
 * statement, and the read methods build SQL text, run it through get0, and map each cursor row
 * into an EntityComment with get(Cursor). Every read query selects the same column list and
 * left-joins comments_status, so a comment with no status row comes back with unread set. The
 * count and mark methods write or check those status rows directly.
 */
package ru.cymevo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.List;

import ru.cymevo.data.EntityComment;
import ru.cymevo.data.EntityType;
import ru.cymevo.utils.GenericCollectionAppendAdapter;
import ru.beldelix._DBHelper;

public class DbCommentsHelper {
	/**
	 * The queries below write the table name as a literal and do not read this field.
	 */
	public static String TABLE_NAME = "COMMENTS";

	/**
	 * The result is the newest created_at among comments on one post, with entity_type fixed to
	 * EntityType.Post; defVal is passed through to _DBHelper.simpleQueryForLong as its fallback.
	 */
	public static long getMaxCreatedAt(SQLiteDatabase db, long postId, long defVal) {
		return _DBHelper.simpleQueryForLong(db,
				"SELECT MAX(CREATED_AT) FROM comments where entity_type = " + String.valueOf(EntityType.Post) + " and entity_id = " + postId,
				defVal);
	}

	public static long getMaxUpdatedAt(SQLiteDatabase db, long postId, long defVal) {
		return _DBHelper.simpleQueryForLong(db, "SELECT MAX(UPDATED_AT) FROM comments where entity_type = " + String.valueOf(EntityType.Post) + " and entity_id = " + postId, defVal);
	}

	/**
	 * When bTransaction is false, the caller owns any transaction. A failure of any kind is
	 * rethrown wrapped in a RuntimeException, so the method returns true or throws and never
	 * returns false. When it opened the transaction itself and a row fails, the transaction ends
	 * without being marked successful, and the rows already written are rolled back.
	 */
	public static boolean insert(SQLiteDatabase db, boolean bTransaction, List<EntityComment> items) throws RuntimeException {
		if (bTransaction)
			db.beginTransaction();
		SQLiteStatement stmt = null;
		try {
			// A row that conflicts on a unique key is replaced, so writing the same comment again
			// updates it rather than failing.
			stmt = db.compileStatement("insert or replace into comments"
					+ "(id, parent_id, entity_type, entity_id, user_id, _text, image, status, like_count, is_anonymous, "
					+ "author_name, avatar, author_type, created_at, updated_at, deleted, position, level, base_user_id) "
					+ " values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			for (EntityComment comment : items) {
				stmt.bindLong(1, comment.id);
				stmt.bindLong(2, comment.parentCommentId);
				stmt.bindLong(3, comment.parentEntityType);
				stmt.bindLong(4, comment.parentEntityId);
				stmt.bindString(5, comment.userId);
				stmt.bindString(6, comment.commentText);
				if (null != comment.image) {
					stmt.bindString(7, comment.image);
				} else {
					stmt.bindNull(7);
				}
				stmt.bindLong(8, comment.status);
				stmt.bindLong(9, comment.likeCount);
				stmt.bindLong(10, comment.isAnonymous ? 1 : 0);
				
				if (null != comment.authorName) {
					stmt.bindString(11, comment.authorName);
				} else {
					stmt.bindNull(11);
				}
				
				if (null != comment.avatar) {
					stmt.bindString(12, comment.avatar);
				} else {
					stmt.bindNull(12);
				}
				
				stmt.bindLong(13, comment.authorType);
				stmt.bindLong(14, comment.createdAt);
				stmt.bindLong(15, comment.updatedAt);
				stmt.bindLong(16, comment.isDeleted ? 1 : 0);
				stmt.bindLong(17, comment.position);
				stmt.bindLong(18, comment.level);
				// An empty baseUserId is stored as NULL, the same as a missing one.
				if (null != comment.baseUserId && comment.baseUserId.length() != 0) {
					stmt.bindString(19, comment.baseUserId);
				} else {
					stmt.bindNull(19);
				}
				
				stmt.execute();
				// Bindings are cleared so that no value from one comment carries into the next
				// execute.
				stmt.clearBindings();
			}
			// The transaction is marked successful only after every item has executed.
			if (bTransaction)
				db.setTransactionSuccessful();
			return true;
		} catch (Throwable t) {
			throw new RuntimeException(t);
		} finally {
			if (null != stmt)
				stmt.close();
			if (bTransaction)
				DBHelper.endTransaction(db);
		}
	}

	@NonNull
	private static String buildQuery(Long postId, long entityType, int limit, int skip, String postfix) {
		StringBuilder sb = new StringBuilder();
		sb.append("select ").append(getSelectedColumns());
		sb.append(" from comments c left outer join comments_status cs on c.id = cs.comment_id");
		sb.append(" where c.deleted != 1");
		sb.append(" and (c.status = ").append(EntityComment.STATUS_PUBLISHED).append(" or c.status = ").append(EntityComment.STATUS_PUBLISHED_NOT_MODERATED).append(")");
		if (postId != null)
			sb.append(" and c.entity_id = ").append(postId.longValue());
		sb.append(" and c.entity_type = ").append(entityType);
		if (postfix != null)
			sb.append(postfix);
		sb.append(" order by c.created_at asc");
		if (limit != 0)
			sb.append(" limit ").append(limit);
		if (skip != 0)
			sb.append(" offset ").append(skip);
		return sb.toString();
	}

	/**
	 * Pages forward from a cursor value: rows whose positionName column is strictly greater than
	 * positionValue, in ascending order. For example, with positions 8 to 14, positionValue 10 and
	 * limit 3, it returns 11, 12 and 13. positionName is inserted as raw SQL and must be a column
	 * of c.
	 */
	private static String buildQuery1(Long postId, long entityType, int limit, String positionName, long positionValue, String postfix) {
		StringBuilder sb = new StringBuilder();
		sb.append("select ").append(getSelectedColumns());
		sb.append(" from comments c left outer join comments_status cs on c.id = cs.comment_id");
		sb.append(" where c.deleted != 1");
		sb.append(" and c.").append(positionName).append(" > ");
		sb.append(positionValue);
		sb.append(" and (c.status = ").append(EntityComment.STATUS_PUBLISHED).append(" or c.status = ").append(EntityComment.STATUS_PUBLISHED_NOT_MODERATED).append(")");
		if (postId != null)
			sb.append(" and c.entity_id = ").append(postId.longValue());
		sb.append(" and c.entity_type = ").append(entityType);
		if (postfix != null)
			sb.append(postfix);
		sb.append(" order by c.").append(positionName).append(" asc");
		if (limit != 0)
			sb.append(" limit ").append(limit);
		return sb.toString();
	}

	/**
	 * Pages backward: rows strictly less than positionValue, nearest first. With positions 8 to
	 * 14, positionValue 10 and limit 3, it returns 9 and 8, the only two below 10, in descending
	 * order.
	 */
	private static String buildQuery2(Long postId, long entityType, int limit, String positionName, long positionValue, String postfix) {
		StringBuilder sb = new StringBuilder();
		sb.append("select ").append(getSelectedColumns());
		sb.append(" from comments c left outer join comments_status cs on c.id = cs.comment_id");
		sb.append(" where c.deleted != 1");
		sb.append(" and c.").append(positionName).append(" < ");
		sb.append(positionValue);
		sb.append(" and (c.status = ").append(EntityComment.STATUS_PUBLISHED).append(" or c.status = ").append(EntityComment.STATUS_PUBLISHED_NOT_MODERATED).append(")");
		if (postId != null)
			sb.append(" and c.entity_id = ").append(postId.longValue());
		sb.append(" and c.entity_type = ").append(entityType);
		if (postfix != null)
			sb.append(postfix);
		sb.append(" order by c.").append(positionName).append(" desc");
		if (limit != 0)
			sb.append(" limit ").append(limit);
		return sb.toString();
	}

	/**
	 * Each row is appended to the adapter in query order. When the cursor is null or empty, the
	 * adapter's collection is returned unchanged.
	 */
	private static <Result> Result get0(final SQLiteDatabase db, String query, GenericCollectionAppendAdapter<EntityComment, Result> adapter) {
		Cursor cursor = db.rawQuery(query, null);
		if (null != cursor) {
			while (cursor.moveToNext()) {
				adapter.add(get(cursor));
			}
			cursor.close();
		}

		return adapter.getCollection();
	}

	/**
	 * No postfix is passed, so only the fixed filters and the limit and skip paging apply.
	 */
	public static <Result> Result get(final SQLiteDatabase db, Long postId, long entityType, int limit, int skip,
			GenericCollectionAppendAdapter<EntityComment, Result> adapter) {
		String query = buildQuery(postId, entityType, limit, skip, null);
		return get0(db, query, adapter);
	}

	public static <Result> Result get2(final SQLiteDatabase db, Long postId, long entityType, int limit, String positionName, long position, String postfix,
			GenericCollectionAppendAdapter<EntityComment, Result> adapter) {
		String query = buildQuery2(postId, entityType, limit, positionName, position, postfix);
		return get0(db, query, adapter);
	}

	public static <Result> Result get1(final SQLiteDatabase db, Long postId, long entityType, int limit, String positionName, long position, String postfix,
			GenericCollectionAppendAdapter<EntityComment, Result> adapter) {
		String query = buildQuery1(postId, entityType, limit, positionName, position, postfix);
		return get0(db, query, adapter);
	}

	/**
	 * Counts published, non-deleted comments across all posts and entity types that have no
	 * comments_status row. This matches the unread column, which is 1 only when no status row
	 * joins.
	 */
	public static int getUnreadCount(final SQLiteDatabase db) {
		int result = (int) _DBHelper.simpleQueryForLong(db,
				"SELECT COUNT(id) FROM comments n " + " WHERE n.deleted != 1 " + "     AND (n.status = " + String.valueOf(EntityComment.STATUS_PUBLISHED) + " or n.status = " + String.valueOf(EntityComment.STATUS_PUBLISHED_NOT_MODERATED)
						+ ")" + "     AND n.id not in (select ns.comment_id from comments_status ns)",
				0L);
		return result;
	}

	/**
	 * Filters on entity_id alone, so comments of any entity type with that id are counted.
	 */
	public static int getPublishedCount(SQLiteDatabase db, long postId) {
		int result = (int) _DBHelper.simpleQueryForLong(db, "SELECT COUNT(id) FROM comments n " + " WHERE n.deleted != 1 " + "     AND (n.status = " + String.valueOf(EntityComment.STATUS_PUBLISHED) + " or n.status = " + String.valueOf(EntityComment.STATUS_PUBLISHED_NOT_MODERATED)
				+ ")" + "     AND n.entity_id = " + postId,
				0L);
		return result;
	}

	/**
	 * When bUnread is true, a status row is inserted for every comment id, which makes the joined
	 * unread column 0 for all comments. When it is false, every status row is deleted, so every
	 * comment then reads as unread.
	 */
	public static boolean setReadStatus(SQLiteDatabase db, boolean bUnread) {
		if (true == bUnread)
			return _DBHelper.executeUpdateDelete(db, "insert or replace into " + "comments_status" + " (comment_id) select id from comments");
		else
			return _DBHelper.executeUpdateDelete(db, "delete from " + "comments_status");
	}

	/**
	 * A failure is logged and reported as false instead of being thrown.
	 */
	public static boolean markAsRead(SQLiteDatabase db, long commentId) {
		try {
			db.execSQL("insert or replace into " + "comments_status" + "(comment_id) values(" + commentId + ")");
			return true;
		} catch (Throwable t) {
			Log.e("DbPostsHelper", "update comments_status error", t);
			return false;
		}
	}

	/**
	 * Adds a status row for every comment on the post, deleted or not, and does nothing for an
	 * unknown id. Unlike markAsRead, SQL errors propagate to the caller.
	 */
	public static void markAsReadByPost(SQLiteDatabase db, long entityId) {
		StringBuilder sb = new StringBuilder();
		sb.append("insert or replace into comments_status(comment_id) ");
		sb.append("select id from comments where entity_type = ").append(EntityType.Post)
				.append(" and entity_id = ").append(entityId);

		db.execSQL(sb.toString());
	}

	// Column order must match getSelectedColumns()
	private static EntityComment get(Cursor cursor) {
		EntityComment comment = new EntityComment();
		int c = 0;
		comment.id = cursor.getLong(c++);
		comment.parentCommentId = cursor.getLong(c++);

		comment.parentEntityType = cursor.getInt(c++);
		comment.parentEntityId = cursor.getLong(c++);

		// Text columns are checked with isNull because getString on a NULL column is not
		// guaranteed to return null.
		comment.userId = cursor.isNull(c) ? null : cursor.getString(c);
		c++;
		comment.commentText = cursor.isNull(c) ? null : cursor.getString(c);
		c++;
		comment.image = cursor.isNull(c) ? null : cursor.getString(c);
		c++;
		comment.status = cursor.getInt(c++);
		comment.likeCount = cursor.getInt(c++);

		// Any stored value other than 1, including NULL read as 0, becomes false.
		comment.isAnonymous = 1 == cursor.getInt(c++) ? true : false;

		comment.authorName = cursor.isNull(c) ? null : cursor.getString(c);
		c++;
		comment.avatar = cursor.isNull(c) ? null : cursor.getString(c);
		c++;
		comment.authorType = cursor.getInt(c++);
		comment.createdAt = cursor.getLong(c++);
		comment.updatedAt = cursor.getLong(c++);

		comment.isDeleted = 1 == cursor.getInt(c++) ? true : false;

		comment.position = cursor.getInt(c++);
		comment.level = cursor.getInt(c++);
		// The unread value is computed by the join in getSelectedColumns, not stored in comments.
		comment.unread = 1 == cursor.getInt(c++) ? true : false;
		comment.baseUserId = cursor.isNull(c) ? null : cursor.getString(c);
		c++;
		return comment;
	}

	/**
	 * The ID filter goes in through the postfix, and the limit is 1. The comment must also pass
	 * the published, not-deleted and entity filters, or null is returned.
	 */
	public static EntityComment getById(final SQLiteDatabase db, Long postId, long entityType, long id) {

		String query = buildQuery(postId, entityType, 1, 0, " AND ID=" + id);
		Cursor cursor = db.rawQuery(query, null);
		EntityComment comment = null;
		if (null != cursor) {
			if (cursor.moveToNext()) {
				comment = get(cursor);
			}
			cursor.close();
		}
		return comment;
	}

	/**
	 * The column order here is the one get(Cursor) reads by index. Adding, removing or reordering
	 * a column shifts every index after it.
	 */
	private static String getSelectedColumns() {
		String allColumns = " c.id, c.parent_id, c.entity_type, c.entity_id, c.user_id, c._text, c.image, c.status, c.like_count, c.is_anonymous, c.author_name, c.avatar, c.author_type, c.created_at, c.updated_at, c.deleted, c.position, c.level, (case when cs.comment_id isnull then 1 else 0 end) unread, c.base_user_id ";
		return allColumns;
	}
}
