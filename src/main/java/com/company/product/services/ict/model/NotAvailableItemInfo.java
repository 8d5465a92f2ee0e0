/*
 * Pairs an item with a Hierarchical condition; both are set once in the constructor and have no
 * setters, so the pair stays fixed after creation.
 */
package com.company.product.services.ict.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;

public class NotAvailableItemInfo {

    private Identifiable item;
    private Hierarchical.CONDITION condition;

    public NotAvailableItemInfo(Identifiable item, Hierarchical.CONDITION condition) {
        this.item = item;
        this.condition = condition;
    }

    public Identifiable getItem() {
        return item;
    }

    public Hierarchical.CONDITION getCondition() {
        return condition;
    }
}
