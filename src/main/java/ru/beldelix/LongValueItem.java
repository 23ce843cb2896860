/*
 * Pairs a fixed long id with a string value that can change.
 */
package ru.beldelix;

public class LongValueItem {
    public final long id;
    public String value;

    public LongValueItem(long id, String value) {
        this.id = id;
        this.value = value;
    }
}
