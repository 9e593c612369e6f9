/*
 * Stand-in for Google Analytics' Product (com.google.android.gms.analytics.ecommerce.Product),
 * which no registry serves: an id and a price.
 */
package com.google.android.gms.analytics.ecommerce;

/**
 * Only id and price; the library's Product has more.
 */
public class Product {

    private String id;
    private double price;

    public Product setId(String id) {
        this.id = id;
        return this;
    }

    public Product setPrice(double price) {
        this.price = price;
        return this;
    }

    @Override
    public String toString() {
        return id + ":" + price;
    }
}
