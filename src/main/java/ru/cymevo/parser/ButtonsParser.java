/*
 * Parses a JSON array of button objects into a list of Button. Each object's keys are matched by
 * name, null values are skipped, and unknown keys are consumed with skipValue. Only buttons whose
 * parsed id is non-negative are added, in input order.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

import ru.cymevo.data.Button;

public class ButtonsParser extends JsonStreamParser {
    
    private static final String BUTTON_ID = "button_id";
    private static final String ICON = "icon";
    private static final String LINK = "link";
    private static final String ROW_ID = "row_id";
    private static final String IMAGE_MINI = "image_mini";
    private static final String TABLE = "table";
    
    @Override
    protected Object read(JsonReader jsonReader) throws IOException {
        jsonReader.beginArray();

        ArrayList<Button> l;
        // A positive _defaultObjectCount presizes the list; zero or a negative count falls back to
        // the default capacity.
        if (_defaultObjectCount > 0) {
            l = new ArrayList<Button>(_defaultObjectCount);
        } else {
            l = new ArrayList<Button>();
        }
        
        Button b;
        
        while (jsonReader.hasNext()) {
            jsonReader.beginObject();

            b = new Button();
            
            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                
                // Every null value is skipped here, before any field is matched, so no branch
                // below ever sees a NULL token.
                if (JsonToken.NULL == jsonReader.peek()) {
                    jsonReader.skipValue();
                    continue;
                }
                
                int len = name.length();
                
                if (equals(BUTTON_ID, name, len)) {
                    b.id = jsonReader.nextLong();
                } else if (null == b.title && equals("title", name, len)) {
                    b.title = jsonReader.nextString();
                } else if (null == b.icon && equals(ICON, name, len)) {
                    b.icon = jsonReader.nextString();
                } else if (null == b.link && equals(LINK, name, len)) {
                    b.link = jsonReader.nextString();
                } else if (equals(ROW_ID, name, len)) {
                    if (JsonToken.NULL != jsonReader.peek()) {
                        b.row_id = jsonReader.nextInt();
                    } else {
                        jsonReader.skipValue();
                    }
                } else if (null == b.table && equals(TABLE, name, len)) {
                    b.table = jsonReader.nextString();
                } else if (null == b.phone && equals("phone", name, len)) {
                    b.phone = jsonReader.nextString();
                } else if (null == b.pic && equals("pic", name, len)) {
                    b.pic = jsonReader.nextString();
                } else if (equals("pos", name, len)) {
                    b.pos = jsonReader.nextInt();
                } else if (null == b.image && equals("image", name, len)) {
                    b.image = jsonReader.nextString();
                } else if (equals("is_deleted", name, len)) {
                    // Only the integer 1 gives true; 0, 2 or any other number gives false. A
                    // non-numeric value makes nextInt throw.
                    b.deleted = 1 == jsonReader.nextInt();
                } else if (equals("published", name, len)) {
                    b.published = 1 == jsonReader.nextInt();
                } else if (equals("updated_at", name, len)) {
                    b.updatedAt = jsonReader.nextLong();
                } else if (null == b.imageMini && equals(IMAGE_MINI, name, len)) {
                    b.imageMini = jsonReader.nextString();
                } else {
                    jsonReader.skipValue();
                }
            }
            
            jsonReader.endObject();

            // Buttons with a negative id are parsed fully but not returned.
            if (b.id >= 0) {
                l.add(b);
            }
        }

        jsonReader.endArray();
        
        return l;
    }
}
