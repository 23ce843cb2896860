/*
 * Basket line linking a product by id with a quantity; the Product object is transient and kept in
 * step with product_id through setProduct.
 */
package ru.cymevo.data;

public class BasketItem extends Entity {
	public long basket_id;
	public long product_id;

    public int quantity_of_product;
    
    public BasketItem() {
        super(EntityType.BasketItem);
        this.createdAt = this.updatedAt = System.currentTimeMillis();
    }
    public BasketItem(Product product,int quantity_of_product_) {
        super(EntityType.BasketItem);
        this.createdAt = this.updatedAt = System.currentTimeMillis();
        this.setProduct(product,quantity_of_product_);
    }

    public transient Product product;
    
    public Product getProduct() { return product; }
    public void setProduct(Product product,int quantity_of_product_) {
        this.product = product;
        if(null != product)
        	this.product_id = product.id;
        this.quantity_of_product = quantity_of_product_;
    }
    /**
     * Replaces the product but keeps the quantity; a null product leaves the old product_id in
     * place.
     */
    public void setProduct(Product product) {
        this.product = product;
        if(null != product)
        	this.product_id = product.id;
    }

    /**
     * Items are equal when they share a product id, whatever their basket, quantity or own id;
     * hashCode folds the 64-bit id into 32 bits to match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (null == o || getClass() != o.getClass()) return false;

        BasketItem that = (BasketItem) o;

        if (product_id != that.product_id) return false;

        return true;
    }
    @Override
    public int hashCode() {
        return (int) (product_id ^ (product_id >>> 32));
    }
}
