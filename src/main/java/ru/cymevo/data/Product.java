/*
 * Product record tagged EntityType.Product, whose equality and hash depend only on id.
 */
package ru.cymevo.data;

public class Product extends Entity {

    public Product() {
        super(EntityType.Product);
    }

    public long id;

    public String description;

    public float price;

    public long organization_id;

    public String title;

    public String main_image;

    public boolean published;

    public int position;

    public boolean isDeleted;

    public int discount;

    public long product_category_id;

    public String title_medium;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass is compared, an instance of a subclass never equals a plain Product.
        if (o == null || getClass() != o.getClass()) return false;

        Product product = (Product) o;

        if (id != product.id) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR-ing its high and low halves, as Long.hashCode
        // does; e.g. id 5 hashes to 5.
        return (int) (id ^ (id >>> 32));
    }
}
