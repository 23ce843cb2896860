/*
 * Order record tagged EntityType.Order, carrying a numeric order id and an order number string.
 */
package ru.cymevo.data;

public class Order extends Entity {
    public Order() {
        super(EntityType.Order);
    }

    public long cms_order_id;
    public String cms_order_number;
}
