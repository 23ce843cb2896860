/*
 * Product category record tagged EntityType.ProductCategory. The transient parent, children and
 * products fields are skipped by Java serialization and are not set here.
 */
package ru.cymevo.data;

import java.util.ArrayList;

public class ProductCategory extends Entity {

    public ProductCategory() {
        super(EntityType.ProductCategory);
    }

    public ProductCategory(long categoryID, String title) {
        // Calls the no-argument constructor first so that the entity type is set before id and
        // title.
        this();
        this.id = categoryID;
        this.title = title;
    }

    public long delivery_organization_id;

    public long parent_id;

    public String title;

    public int published;

    public int position;

    public boolean isDeleted;

    transient public ProductCategory parent;

    transient public ArrayList<ProductCategory> children;

    transient public ArrayList<Product> products;

    @Override
    public String toString() {
        return this.title;
    }

}
