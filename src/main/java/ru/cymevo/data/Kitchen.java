/*
 * Plain data holder for a kitchen record, tagged with EntityType.Kitchen when it is built.
 */
package ru.cymevo.data;

public class Kitchen extends Entity{

    public Kitchen() {
        super(EntityType.Kitchen);
    }

    public String name;

    public int position;

    public int published;

    public String code;

    public boolean isDeleted;
}
