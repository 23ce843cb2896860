package ru.cymevo.utils;

import java.util.Collection;

public class DataUtils {
    /**
     * Each element as String.valueOf gives it; a null collection gives an empty array.
     */
    public static String[] collection2StringArray(Collection<?> collection) {
        if (collection == null) {
            return new String[0];
        }
        String[] result = new String[collection.size()];
        int i = 0;
        for (Object item : collection) {
            result[i++] = String.valueOf(item);
        }
        return result;
    }
}
