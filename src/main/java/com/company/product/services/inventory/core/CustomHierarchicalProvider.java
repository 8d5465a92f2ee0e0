/*
 * Supplies the parent of a Hierarchical item for custom hierarchy lookups.
 */
package com.company.product.services.inventory.core;

import com.company.product.services.core.model.Hierarchical;

public interface CustomHierarchicalProvider {

    Hierarchical getParent(Hierarchical sourceItem);

}
