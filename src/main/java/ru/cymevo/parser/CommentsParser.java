/*
 * Parses one comment object into an EntityComment. It maps entity_name to an EntityType constant
 * through two parallel arrays and reads the nested author object into the same instance. It
 * returns null when the parsed id is 0. Null values and unknown keys are skipped at both nesting
 * levels.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

import ru.cymevo.data.EntityComment;
import ru.cymevo.data.EntityType;

public class CommentsParser extends JsonStreamParser {

    // Entity names and the entity types they map to, index by index
    private static String m_entityNames[] = {"organizations", "events", "actions", "applications_posts"};
    /**
     * Parallel to m_entityNames: keep both arrays the same length and in the same order when
     * adding an entity.
     */
    private static long m_entityTypes[] = {EntityType.Organizations, EntityType.Events, EntityType.Actions, EntityType.Post};  
    
    private static final String ENTITY_NAME = "entity_name";
    private static final String ENTITY_ID = "entity_id";
    private static final String LEVEL = "level";

    @Override
    protected Object read(JsonReader jsonReader) throws IOException {
        jsonReader.beginObject();

        EntityComment ec = new EntityComment();
        
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();

            if (JsonToken.NULL == jsonReader.peek()) {
                jsonReader.skipValue();
                continue;
            }

            int len = name.length();

            // An id of 0 after parsing makes read return null, so callers must handle a null
            // result.
            if (equals("id", name, len)) {
                ec.id = jsonReader.nextLong();
            } else if (equals("parent_id", name, len)) {
                ec.parentCommentId = jsonReader.nextLong();
            } else if (equals(ENTITY_NAME, name, len)) {
                // An empty name maps to -1, and a name not in m_entityNames throws a
                // RuntimeException, which aborts the whole parse.
                ec.parentEntityType = entityName2entityType(jsonReader.nextString());
            } else if (equals(ENTITY_ID, name, len)) {
                ec.parentEntityId = jsonReader.nextLong();
            } else if (equals("user_id", name, len)) {
                // The author object can also set userId, so whichever user_id appears later in the
                // stream wins.
                ec.userId = jsonReader.nextString();
            } else if (equals("text", name, len)) {
                ec.commentText = jsonReader.nextString();
            } else if (equals("image", name, len)) {
                ec.image = jsonReader.nextString();
            } else if (equals("status", name, len)) {
                ec.status = jsonReader.nextInt();
            } else if (equals("like_count", name, len)) {
                ec.likeCount = jsonReader.nextInt();
            } else if (equals("is_anonymous", name, len)) {
                ec.isAnonymous = 1 == jsonReader.nextInt();
            } else if (equals("author", name, len)) {
                // The nested object is read in place, and its fields are written onto this same
                // EntityComment.
                readAuthor(jsonReader, ec);
            } else if (equals("is_deleted", name, len)) {
                ec.isDeleted = 1 == jsonReader.nextInt();
            } else if (equals("created_at", name, len)) {
                // Only created_at is scaled by 1000, while updated_at is stored as received: 12
                // becomes 12000.
                ec.createdAt = jsonReader.nextLong() * 1000L;
            } else if (equals("updated_at", name, len)) {
                ec.updatedAt = jsonReader.nextLong();
            } else if (equals("position", name, len)) {
                ec.position = jsonReader.nextInt();
            } else if (equals(LEVEL, name, len)) {
                ec.level = jsonReader.nextInt();
            } else {
                jsonReader.skipValue();
            }
        }

        jsonReader.endObject();

        if (0 == ec.id) {
            return null;
        } else {
            return ec;
        }
    }
    
    /**
     * Consumes exactly one author object, skipping null values and unknown keys, and leaves the
     * reader after its closing brace.
     */
    private void readAuthor(JsonReader jsonReader, EntityComment ec) throws IOException {
        jsonReader.beginObject();
        
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();

            if (JsonToken.NULL == jsonReader.peek()) {
                jsonReader.skipValue();
                continue;
            }

            int len = name.length();
            
            if (equals("name", name, len)) {
                ec.authorName = jsonReader.nextString();
            } else if (equals("image", name, len)) {
                ec.avatar = jsonReader.nextString();
            } else if (equals("user_id", name, len)) {
                ec.userId = jsonReader.nextString();
            } else if (equals("base_user_id", name, len)) {
                ec.baseUserId = jsonReader.nextString();
            } else {
                jsonReader.skipValue();
            }
        }

        jsonReader.endObject();
    }
    
    /**
     * Searches m_entityNames in order and returns the type at the same index. For example,
     * "events" is at index 1 and gives EntityType.Events. Null or empty input gives -1.
     */
    private static long entityName2entityType(String entityName) {
        if (null == entityName || true == entityName.isEmpty()) {
            return -1L;
        }
        
        for (int i = 0; i < m_entityNames.length; ++i)
        {
            // compareTo returns 0 only for an exact, case-sensitive match, so "Events" does not
            // match and ends in the exception below.
            if (0 == m_entityNames[i].compareTo(entityName))
                return m_entityTypes[i];
        }
        
        throw new RuntimeException("Unknown entity name");
    }
}
