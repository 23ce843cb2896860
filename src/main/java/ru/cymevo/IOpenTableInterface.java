/*
 * A single callback that opens one item of a named table by its id and returns a boolean.
 */
package ru.cymevo;

public interface IOpenTableInterface {
    boolean openItem(String tableName, long id, String city, String parent, boolean parentZero);
}
