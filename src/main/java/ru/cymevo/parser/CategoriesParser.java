/*
 * Parses a JSON array of categories into a list kept sorted by updatedAt. Each category is
 * inserted at its binary-search position as it is read, and categories with a negative id are
 * dropped.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.cymevo.data.Category;

public class CategoriesParser extends CategoriesBaseParser {
    @Override
    protected Object read(JsonReader jsonReader) throws IOException {
        jsonReader.beginArray();
        
        ArrayList<Category> l;
        // A positive _defaultObjectCount presizes the list; otherwise the default capacity is
        // used.
        if (_defaultObjectCount > 0) {
            l = new ArrayList<Category>(_defaultObjectCount);
        } else {
            l = new ArrayList<Category>();
        }

        // Keeps the list ordered by update time
        Comparator<Category> c = new Comparator<Category>() {
            @Override
            public int compare(Category arg0, Category arg1) {
                return arg0.updatedAt < arg1.updatedAt
                        ? -1 : arg0.updatedAt == arg1.updatedAt ? 0 : 1;
            }
        };
        
        while (jsonReader.hasNext()) {
            Category c1 = readCategory(jsonReader);
            
            if (null != c1 && c1.id >= 0) {
                // A negative result encodes the insertion point as -(point)-1, so 0 - pos - 1
                // recovers it. For updatedAt values [5, 9] and a new 7, binarySearch returns -2
                // and the category goes to index 1. On a tie it is inserted at the matched index,
                // so equal timestamps are not kept in input order.
                int pos = Collections.binarySearch(l, c1, c); 
                if (pos < 0) {
                    l.add(0 - pos - 1, c1);
                } else {
                    l.add(pos, c1);
                }
            }
        }
        
        jsonReader.endArray();
        
        return l;
    }
}
