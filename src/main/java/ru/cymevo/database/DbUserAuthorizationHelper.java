/*
 * Stores social-network login records in the social_net_auth table and reads them back. merge
 * replaces the stored row for one social network. getLastLogin and getUserAuthorization select the
 * same ten columns in the same order and pass the cursor row to get. get maps column indexes to
 * fields and derives first and last name from the stored full name. Both readers return a fresh
 * record instead of null when no row matches.
 */
package ru.cymevo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import ru.cymevo.data.SocialNetworkAuthData;

public class DbUserAuthorizationHelper {
	public static boolean merge(SQLiteDatabase db, SocialNetworkAuthData userAuth) throws RuntimeException {
		SQLiteStatement stmt = null;
		
		// The delete and the insert share one transaction, and setTransactionSuccessful is reached
		// only after the insert has executed.
		db.beginTransaction();
		
		try {
			// Every existing row for this network is removed first, so the row inserted below is
			// the only one left for that network id.
			db.execSQL("delete from social_net_auth where social_net_id = ?", new Object[] { userAuth.socialNetworkId });
				
			stmt = db.compileStatement("insert or replace into social_net_auth(" +
					"user_id, " +
					"shard_index, " +
					"api_access_token, " +
					"social_net_id, " +
					"social_net_access_token, " +
					"social_net_user_id, " +
					"user_avatar_url, " +
					"updated_at, " +
					"name, " + 
					"base_user_id) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				
			// Null and empty strings are both written as SQL NULL, and every text column below
			// follows the same rule.
			if((null != userAuth.userId) && (0 < userAuth.userId.length()))
				stmt.bindString(1, userAuth.userId);
			else
				stmt.bindNull(1);
			
			stmt.bindLong(2, userAuth.shardIndex);
				
			if((null != userAuth.apiAccessToken) && (0 < userAuth.apiAccessToken.length()))
				stmt.bindString(3, userAuth.apiAccessToken);
			else
				stmt.bindNull(3);
			
			stmt.bindLong(4, userAuth.socialNetworkId);
				
			if((null != userAuth.socialNetworkAccessToken) && (0 < userAuth.socialNetworkAccessToken.length()))
				stmt.bindString(5, userAuth.socialNetworkAccessToken);
			else
				stmt.bindNull(5);
			
			stmt.bindLong(6, userAuth.socialNetworkUserId);
				
			if((null != userAuth.userpicUrl) && (0 < userAuth.userpicUrl.length()))
				stmt.bindString(7, userAuth.userpicUrl);
			else
				stmt.bindNull(7);
			
			stmt.bindLong(8, userAuth.upadatedAt);
				
			if((null != userAuth.socialNetworkUserName) && (0 < userAuth.socialNetworkUserName.length()))
				stmt.bindString(9, userAuth.socialNetworkUserName);
			else
				stmt.bindNull(9);
				
			if((null != userAuth.baseUserId) && (0 < userAuth.baseUserId.length()))
				stmt.bindString(10, userAuth.baseUserId);
			else
				stmt.bindNull(10);
			
			stmt.execute();
		
			db.setTransactionSuccessful();
		}
		catch(Throwable th) {
			throw new RuntimeException(th);
		}
		finally {
			// stmt stays null if the delete or the compile failed, so it is closed only when it
			// was created, while the transaction is ended on every path.
			if(null != stmt)
				stmt.close();
			
			DBHelper.endTransaction(db);
		}
		
		return true;
	}
	
	public static SocialNetworkAuthData getLastLogin(SQLiteDatabase db) {
		SocialNetworkAuthData userAuth = null;
		
		StringBuilder sb = new StringBuilder(160);

		sb.append("select ");
		sb.append("user_id, ");
		sb.append("shard_index, ");
		sb.append("api_access_token, ");
		sb.append("social_net_id, ");
		sb.append("social_net_access_token, ");
		sb.append("social_net_user_id, ");
		sb.append("user_avatar_url, ");
		sb.append("updated_at, ");
		sb.append("name, ");
		sb.append("base_user_id ");
		
		sb.append("from social_net_auth ");
		// The row with the largest updated_at wins, and rows with equal timestamps come back in no
		// fixed order.
		sb.append(" order by updated_at desc limit 1");

		Cursor qu = db.rawQuery(sb.toString(), null);
			
		if(null != qu) {
			if(qu.moveToNext())
				userAuth = get(qu);
			
			qu.close();
		}
		
		// With no stored login a default record is returned, so callers never receive null.
		if(null == userAuth)
			userAuth = new SocialNetworkAuthData();
		
		return userAuth;
	}
	
	public static SocialNetworkAuthData getUserAuthorization(SQLiteDatabase db, int socialNetworkId) {
		SocialNetworkAuthData userAuth = null;
		
		StringBuilder sb = new StringBuilder(160);

		sb.append("select ");
		sb.append("user_id, ");
		sb.append("shard_index, ");
		sb.append("api_access_token, ");
		sb.append("social_net_id, ");
		sb.append("social_net_access_token, ");
		sb.append("social_net_user_id, ");
		sb.append("user_avatar_url, ");
		sb.append("updated_at, ");
		sb.append("name, ");
		sb.append("base_user_id ");
		
		sb.append("from social_net_auth ");
		// The int id is appended as decimal digits, so an id of 3 gives "where social_net_id = 3
		// limit 1".
		sb.append(" where social_net_id = " + String.valueOf(socialNetworkId) + " limit 1");

		Cursor qu = db.rawQuery(sb.toString(), null);
			
		if(null != qu) {
			if(qu.moveToNext())
				userAuth = get(qu);
			
			qu.close();
		}
		
		// The empty record is built with the requested network id.
		if(null == userAuth)
			userAuth = new SocialNetworkAuthData(socialNetworkId);
		
		return userAuth;
	}
	
	/**
	 * Indexes 0 to 9 follow the select order of both queries, so a new column must be added to
	 * both column lists and here together.
	 */
	private static SocialNetworkAuthData get(Cursor qu) {
		SocialNetworkAuthData a = new SocialNetworkAuthData();
		
		a.userId = qu.isNull(0) ? null : qu.getString(0);
		a.shardIndex = qu.getLong(1);
		a.apiAccessToken = qu.isNull(2) ? null : qu.getString(2);
		a.socialNetworkId = qu.getInt(3);
		a.socialNetworkAccessToken = qu.isNull(4) ? null : qu.getString(4);
		a.socialNetworkUserId = qu.getLong(5);
		a.userpicUrl = qu.isNull(6) ? null : qu.getString(6);
		// A NULL updated_at reads as 0.
		a.upadatedAt = qu.isNull(7) ? 0 : qu.getLong(7);
		a.socialNetworkUserName = qu.isNull(8) ? null : qu.getString(8);
		a.baseUserId = qu.isNull(9) ? null : qu.getString(9);
		
		// Split the full name into first and last name
		if((null != a.socialNetworkUserName) && (0 < a.socialNetworkUserName.length())) {
			// The split is on each single whitespace character, so "Ann Lee" gives Ann and Lee, "A
			// B C" gives last name B, and a double space gives an empty last name.
			final String[] names = a.socialNetworkUserName.split("[\\s]");
			
			if(((null == a.firstName) || a.firstName.isEmpty()) && (1 <= names.length))
				a.firstName = names[0];
			
			if(((null == a.lastName) || a.lastName.isEmpty()) && (2 <= names.length))
				a.lastName = names[1];
		}
		
		return a;
	}
}
