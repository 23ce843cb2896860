/*
 * Reads push notification fields from an Intent's extras: a table name and numeric ids that may be
 * stored as Long, Integer or String. extract returns null unless the intent, its extras and a
 * non-empty table are all present.
 */
package ru.cymevo.data;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class PushData {

    public String table;
    public long id;
    public long pushId;
    public long sentAt;

    @Override
    public String toString() {
        // Prints only table and id, leaving out pushId and sentAt.
        final StringBuilder sb = new StringBuilder("PushData{");
        sb.append("table='").append(table).append('\'');
        sb.append(", id='").append(id).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Returns defaultValue when the key is missing, when a String does not parse, or when the
     * value has any other type; e.g. "42" gives 42 and "4x" gives defaultValue.
     */
    private static long getLong(Bundle bundle, String name, long defaultValue){
        long result = defaultValue;
        final Object value = bundle.get(name);
        if(value == null){
            result = defaultValue;
        }else{
            if(value instanceof Long){
                result = (Long)value;
            }else{
                if(value instanceof String){
                    try {
                        result = Long.parseLong((String) value);
                    }catch (Throwable ingored){
                    }
                }
                if(value instanceof Integer){
                    result = (Integer)value;
                }
            }
        }
        return result;
    }

    public static PushData extract(Intent intent){
        if(intent == null){
            return null;
        }
        final Bundle extras = intent.getExtras();
        if(extras == null){
            return null;
        }
        final String table = extras.getString("table");
        if(TextUtils.isEmpty(table)){
            return null;
        }
        final PushData pushData = new PushData();
        pushData.table = table;
        // A missing or unreadable open_id or push_id becomes 0.
        pushData.id = getLong(extras, "open_id", 0);
        pushData.pushId = getLong(extras, "push_id", 0);

        // The value of sent_at is multiplied by 1000, e.g. 1700000000 becomes 1700000000000, and a
        // missing value stays 0.
        pushData.sentAt = getLong(extras, "sent_at", 0) * 1000L;

        return pushData;
    }
}
