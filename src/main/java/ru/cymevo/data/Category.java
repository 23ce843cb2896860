/*
 * Category entity forming a tree through parent_id, parent and subCategories, holding its
 * organizations and display fields.
 */
package ru.cymevo.data;

import java.util.ArrayList;

public class Category extends Entity {
    public String name;
    public int position;
    public String picture;
    public long parent_id;
    public int resId;

    public boolean published;
    public boolean deleted;

    public ArrayList<Category> subCategories;
    public Category parent;
    public ArrayList<Organization> organizations;

    public String childCountString;
	public String image;

    public Category() {
    	super(EntityType.Categories);
    }

    /**
     * String conversion shows the category name.
     */
    @Override
    public String toString() {
        return name;
    }
}
