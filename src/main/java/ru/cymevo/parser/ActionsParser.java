/*
 * Parses a JSON array of actions into an ArrayList, reading each element with the inherited
 * readAction. Only actions whose id is zero or greater are kept, and they stay in input order.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;

import ru.cymevo.data.Action;

public class ActionsParser extends ActionBaseParser {
    
    @Override
    protected Object read(JsonReader jsonReader) throws IOException {
        jsonReader.beginArray();
        
        ArrayList<Action> l = new ArrayList<Action>(32);
        
        while (jsonReader.hasNext()) {
            Action a = readAction(jsonReader);
            
            if (a.id >= 0L) {
                l.add(a);
            }
        }
        
        jsonReader.endArray();
        
        return l;
    }

}
