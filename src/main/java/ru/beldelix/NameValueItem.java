package ru.beldelix;

/**
 * A request parameter: a name with its string value, which may be null.
 */
public class NameValueItem {
    public final String name;
    public final String value;

    public NameValueItem(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
