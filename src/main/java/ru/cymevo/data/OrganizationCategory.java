/*
 * Links an organization id to a category id with a position and a deletion flag, tagged
 * EntityType.CategoryOrganization.
 */
package ru.cymevo.data;

public class OrganizationCategory extends Entity{
    public OrganizationCategory() {
        super(EntityType.CategoryOrganization);
    }

    public long organizationId;
    public long categoryId;
    public int pos;
    public boolean deleted;
}
