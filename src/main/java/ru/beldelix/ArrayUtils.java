package ru.beldelix;

import java.util.Collection;

/**
 * Array conversions.
 */
public class ArrayUtils {

    /**
     * Fills out with the numbers' long values, in order, and returns it.
     */
    public static long[] toPrimitive(Collection<? extends Number> c, long[] out) {
        int i = 0;
        for (Number n : c) {
            out[i++] = n.longValue();
        }
        return out;
    }
}
