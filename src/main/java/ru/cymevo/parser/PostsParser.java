/*
 * Reads one post JSON object into a Post, matching each key against known names and skipping
 * unknown keys and any null value, so those fields keep their defaults. A nested "author" object
 * is read by readAuthor into the same Post. A post with an id of 0 comes back as null, and a
 * published post without a publish time takes its creation time instead.
 */
package ru.cymevo.parser;

import android.text.format.DateUtils;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

import ru.cymevo.data.Post;

public class PostsParser extends JsonStreamParser {
	private final static String	TAGS			= "tags";
	private final static String	COMMENT_COUNT	= "comment_count";
	private final static String	SHARE_COUNT		= "share_count";
	private final static String	PUBLISHED_AT	= "published_at";

	@Override
	protected Post read(JsonReader reader) throws IOException {
		reader.beginObject();

		Post post = new Post();

		while (reader.hasNext()) {
			String name = reader.nextName();

			// Checked before any typed read, because nextLong, nextInt or nextString would throw
			// on a JSON null.
			if (JsonToken.NULL == reader.peek()) {
				reader.skipValue();
				continue;
			}

			int length = name.length();

			if (equals("id", name, length)) {
				post.id = reader.nextLong();
			} else if (equals("user_id", name, length)) {
				// readAuthor also writes userId, so whichever user_id appears later in the stream
				// wins.
				post.userId = reader.nextString();
			} else if (equals("text", name, length)) {
				post.postText = reader.nextString();
			} else if (equals("image", name, length)) {
				post.image = reader.nextString();
			} else if (equals("status", name, length)) {
				post.status = reader.nextInt();
			} else if (equals("like_count", name, length)) {
				post.likeCount = reader.nextInt();
			} else if (equals("comment_count", name, length)) {
				post.commentsCount = reader.nextInt();
			} else if (equals("share_count", name, length)) {
				post.sharedCount = reader.nextInt();
			} else if (equals("is_anonymous", name, length)) {
				post.isAnonymous = (1 == reader.nextInt());

			} else if (equals("author", name, length)) {
				readAuthor(reader, post);
			} else if (equals("tags", name, length)) {
				post.tagsList = readListAsString(reader);
			} else if (equals("is_deleted", name, length)) {
				post.isDeleted = (1 == reader.nextInt());
			} else if (equals("created_at", name, length)) {
				// Seconds to milliseconds: 1500 becomes 1,500,000; updated_at below is stored
				// unscaled.
				post.createdAt = reader.nextLong() * DateUtils.SECOND_IN_MILLIS;
			} else if (equals("published_at", name, length)) {
				post.publishedAt = reader.nextLong() * DateUtils.SECOND_IN_MILLIS;
			} else if (equals("updated_at", name, length)) {
				post.updatedAt = reader.nextLong();
			} else {
				reader.skipValue();
			}
		}

		reader.endObject();

		// An id of 0 marks the object as unusable, and the caller gets null instead of a Post.
		if (0 == post.id) {
			return null;
		}

		// Example: status is STATUS_PUBLISHED, published_at is absent and created_at is 1500, so
		// publishedAt becomes 1,500,000.
		if (0 == post.publishedAt && Post.STATUS_PUBLISHED == post.status) {
			post.publishedAt = post.createdAt;
		}

		return post;
	}

	/**
	 * Expects the reader to sit at the author object's value; it fills the author fields of the
	 * given post and consumes the object through its closing brace.
	 */
	private void readAuthor(JsonReader reader, Post post) throws IOException {
		reader.beginObject();

		while (reader.hasNext()) {
			String name = reader.nextName();

			if (JsonToken.NULL == reader.peek()) {
				reader.skipValue();
				continue;
			}

			int length = name.length();

			if (equals("name", name, length)) {
				post.authorName = reader.nextString();
			} else if (equals("image", name, length)) {
				post.avatar = reader.nextString();
			} else if (equals("type", name, length)) {
				post.authorType = reader.nextInt();
			} else if (equals("user_id", name, length)) {
				post.userId = reader.nextString();
			} else if (equals("base_user_id", name, length)) {
				post.baseUserId = reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

}
