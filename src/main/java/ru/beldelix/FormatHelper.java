/*
 * Appends a small non-negative integer to a StringBuilder as digit characters worked out
 * arithmetically, with or without zero padding; both methods return the same builder so calls can
 * be chained.
 */
package ru.beldelix;

public class FormatHelper {
    /**
     * Always appends two characters: 7 gives "07", 0 gives "00" and 42 gives "42".
     */
    public static StringBuilder zeroPaddingAppendTwoDigitNumber(int value, StringBuilder builder){
        if(value == 0){
            builder.append('0');
            builder.append('0');
        } else if(value < 10){
            builder.append('0');
            builder.append((char) ('0' + value));
        } else{
            builder.append((char) ('0' + value / 10));
            builder.append((char) ('0' + value % 10));
        }
        return builder;
    }

    /**
     * No padding: 7 gives "7" and 0 gives "0", while 42 still gives "42".
     */
    public static StringBuilder appendTwoDigitNumber(int value, StringBuilder builder){
        if(value == 0){
            builder.append('0');
        } else if(value < 10){
            builder.append((char) ('0' + value));
        } else{
            builder.append((char) ('0' + value / 10));
            builder.append((char) ('0' + value % 10));
        }
        return builder;
    }
}
