/*
 * Holds the shared readCategory used by the single-category and category-list parsers. It consumes
 * exactly one JSON object from the reader and fills a new Category, leaving the reader positioned
 * after that object.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

import ru.cymevo.data.Category;

abstract class CategoriesBaseParser extends JsonStreamParser {
    /**
     * Returns a new Category for every object read, whatever its id. Filtering is left to the
     * callers.
     */
    protected static Category readCategory(JsonReader jsonReader) throws IOException {
        jsonReader.beginObject();

        Category c = new Category();
        
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            
            // Null values are consumed and skipped, so nextString and nextLong are never called on
            // a NULL token.
            if (JsonToken.NULL == jsonReader.peek()) {
                jsonReader.skipValue();
                continue;
            }
            
            int len = name.length();
            
            // The null guards on name, pic and image keep the first non-null value of a repeated
            // key. Numeric keys such as category_id or pos keep the last one.
            if (null == c.name && equals("name", name, len)) {
                c.name = jsonReader.nextString();
            } else if (equals("category_id", name, len)) {
                c.id = jsonReader.nextLong();
            } else if (equals("parent_id", name, len)) {
                c.parent_id = jsonReader.nextLong();
            } else if (equals("pos", name, len)) {
                c.position = jsonReader.nextInt();
            } else if (null == c.picture && equals("pic", name, len)) {
                c.picture = jsonReader.nextString();
            } else if (null == c.image && equals("image", name, len)) {
                c.image = jsonReader.nextString();
            } else if (equals("is_deleted", name, len)) {
                // Only the integer 1 counts as true for is_deleted and published.
                c.deleted = 1 == jsonReader.nextInt();
            } else if (equals("published", name, len)) {
                c.published = 1 == jsonReader.nextInt();
            } else if (equals("updated_at", name, len)) {
                c.updatedAt = jsonReader.nextLong();
            } else {
                jsonReader.skipValue();
            }
        }
        
        jsonReader.endObject();
        
        return c;
    }
}
