/*
 * Stand-in for Google Analytics' ProductAction
 * (com.google.android.gms.analytics.ecommerce.ProductAction), which no registry serves.
 */
package com.google.android.gms.analytics.ecommerce;

/**
 * Only the action name; no transaction setters.
 */
public class ProductAction {

    private final String action;

    public ProductAction(String action) {
        this.action = action;
    }

    @Override
    public String toString() {
        return action;
    }
}
