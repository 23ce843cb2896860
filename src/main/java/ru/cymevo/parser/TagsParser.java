/*
 * Reads one tag object into a Tag stamped with the type given at construction. Each colour string
 * is also converted to an int with Color.parseColor. After the loop, a tag with id 0 or no id
 * yields null. A tag with no click colour gets its normal colour as the selected colour. Because
 * those checks run after the object is closed, the order of keys in the JSON does not matter.
 */
package ru.cymevo.parser;

import android.graphics.Color;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

import ru.cymevo.data.Tag;

public class TagsParser extends JsonStreamParser
{
    private static final String CODE = "code";
    private static final String COLOR_CLICK = "color_click";
    private static final String PARENT_ID = "parent_id";
    private static final String COLOR = "color";

    /**
     * Copied into every Tag this instance parses; the JSON itself carries no type.
     */
    private final int m_tagType;
    public TagsParser(int tagType)
    {
        super();
        m_tagType = tagType;
    }
    @Override
    protected Object read(JsonReader jr) throws IOException
    {
        jr.beginObject();
        Tag result = new Tag();
        result.tagType = m_tagType;
        while (jr.hasNext())
        {
            final String key = jr.nextName();
            if (JsonToken.NULL == jr.peek())
            {
                jr.skipValue();
                continue;
            }
            final int keyLength = key.length();
            if (equals("id", key, keyLength))
            {
                result.id = jr.nextLong();
                continue;
            }
            if (equals("name", key, keyLength))
            {
                result.name = jr.nextString();
                continue;
            }
            if (equals(COLOR, key, keyLength))
            {
                result.color = jr.nextString();
                // Color.parseColor turns "#FF0000" into 0xFFFF0000 and throws
                // IllegalArgumentException for a string it cannot parse, which escapes read.
                result.intColor = Color.parseColor(result.color);
                continue;
            }
            if (equals("is_deleted", key, keyLength))
            {
                // Only 1 marks the tag deleted; any other integer leaves it false.
                result.isDeleted = 1 == jr.nextInt() ? true : false;
                continue;
            }

            if (equals("created_at", key, keyLength))
            {
                result.createdAt = jr.nextLong();
                continue;
            }

            if (equals("updated_at", key, keyLength))
            {
                result.updatedAt = jr.nextLong();
                continue;
            }

            if (equals(COLOR_CLICK, key, keyLength))
            {
                result.selectedColor = jr.nextString();
                // Parsed the same way as color, with the same exception on bad input.
                result.intSelectedColor = Color.parseColor(result.selectedColor);
                continue;
            }

            if (equals(PARENT_ID, key, keyLength))
            {
                result.parentId = jr.nextLong();
                continue;
            }
            if (equals(CODE, key, keyLength))
            {
                result.code = jr.nextString();
                continue;
            }
            if (equals("image", key, keyLength))
            {
                result.image = jr.nextString();
                continue;
            }
            if (equals("published", key, keyLength))
            {
                result.published = jr.nextInt();
                continue;
            }
            if (equals("pos", key, keyLength))
            {
                result.pos = jr.nextInt();
                continue;
            }
            jr.skipValue();
        }
        jr.endObject();

        // The id check comes before the colour fallback, so a rejected tag skips that work.
        if (0L == result.id)
        {
            return null;
        }
        // An absent or empty color_click copies both the string and the int form of color; if
        // color was absent too, both stay at their defaults.
        if (null == result.selectedColor || true == result.selectedColor.isEmpty())
        {
            result.selectedColor = result.color;
            result.intSelectedColor = result.intColor;
        }

        return result;
    }
}
