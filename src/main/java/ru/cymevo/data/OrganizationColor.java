/*
 * Colour record tagged EntityType.OrganizationBgColors that keeps its start and end colours as
 * strings and its deletion flag as an int, not a boolean.
 */
package ru.cymevo.data;

public class OrganizationColor extends Entity{

    public OrganizationColor() {
        super(EntityType.OrganizationBgColors);
    }

    public String code;

    public String colorStart;

    public String colorEnd;

    public String title;

    public int isDeleted;
}
