/*
 * Reads one JSON object from a Gson JsonReader into a Rating. It walks the keys in whatever order
 * they arrive, copies each recognised key into its field, and skips JSON nulls and unknown keys.
 * Only created_at is scaled on the way in. After the object is closed, the id is checked: a
 * missing or zero id makes the whole rating come back as null, so callers must handle a null
 * result.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

import ru.cymevo.data.Rating;

public class RatingParser extends JsonStreamParser
{
    private static final String ENTITY_ID = "entity_id";
    private static final String ENTITY_TITLE = "entity_title";
    private static final String RATING = "rating";
    private static final String NOTE = "note";
    private static final String AUTHOR_NAME = "author_name";
    @Override
    protected Object read(JsonReader jr) throws IOException
    {
        jr.beginObject();
        Rating result = new Rating();
        // Set before any key is read, so every rating parsed here carries 0 in ownEntityType
        // whatever the input holds.
        result.ownEntityType = 0L;
        while (jr.hasNext())
        {
            final String key = jr.nextName();
            // A JSON null is consumed here before the typed reads below; nextLong or nextString on
            // a NULL token would throw, so the matching field just keeps its default.
            if (JsonToken.NULL == jr.peek())
            {
                jr.skipValue();
                continue;
            }
            // The key length is computed once and handed to every comparison through the inherited
            // equals helper.
            final int keyLength = key.length();

            if (equals("id", key, keyLength))
            {
                result.id = jr.nextLong();
                continue;
            }
            if (equals(RATING, key, keyLength))
            {
                result.rating = jr.nextInt();
                continue;
            }
            if (equals(NOTE, key, keyLength))
            {
                result.note = jr.nextString();
                continue;
            }
            if (equals(ENTITY_ID, key, keyLength))
            {
                result.entityId = jr.nextLong();
                continue;
            }
            if (equals(ENTITY_TITLE, key, keyLength))
            {
                result.entityTitle = jr.nextString();
                continue;
            }
            if (equals("user_id", key, keyLength))
            {
                result.userId = jr.nextString();
                continue;
            }
            if (equals("image", key, keyLength))
            {
                result.imageUrl = jr.nextString();
                continue;
            }
            if (equals(AUTHOR_NAME, key, keyLength))
            {
                result.authorName = jr.nextString();
                continue;
            }
            if (equals("created_at", key, keyLength))
            {
                // Only created_at is multiplied by 1000 (e.g. 1500000000 becomes 1500000000000);
                // updated_at below is stored exactly as read.
                result.createdAt = jr.nextLong()*1000L;
                continue;
            }
            if (equals("updated_at", key, keyLength))
            {
                result.updatedAt = jr.nextLong();
                continue;
            }
            if (equals("is_deleted", key, keyLength))
            {
                // Only the integer 1 counts as deleted; 0, 2 or any other number gives false.
                result.deleted = 1 == jr.nextInt();
                continue;
            }

            if (equals("status", key, keyLength))
            {
                result.status = jr.nextInt();
                continue;
            }
            // An unrecognised key has its whole value skipped, nested objects or arrays included,
            // so the reader stays aligned on the next name.
            jr.skipValue();
        }
        jr.endObject();
        // An absent id and an explicit 0 are treated alike: the parsed fields are dropped and null
        // is returned.
        if (0L == result.id)
        {
            return null;
        }
        return result;
    }
}
