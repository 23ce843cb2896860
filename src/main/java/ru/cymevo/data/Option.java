/*
 * Key-value option record with a title, a type and a deletion flag, tagged EntityType.Options.
 */
package ru.cymevo.data;

public class Option extends Entity{
    public Option() {
        super(EntityType.Options);
    }

    public boolean deleted;
    public String title;
    public String key;
    public String value;
    public String type;
}
