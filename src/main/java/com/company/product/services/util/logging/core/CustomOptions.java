/*
 * Adds a factory to the logging Options that builds a log prefix from any object, alongside
 * constructors that only delegate to Options.
 */
package com.company.product.services.util.logging.core;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableVid;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.util.logging.Options;

public class CustomOptions extends Options {

    /**
     * Takes the type name from the item's class; the vid part is the item's vid if it is
     * Identifiable or IdentifiableVid, otherwise the type's short display name. It returns a plain
     * Options, and a null item fails at getClass.
     */
    public static Options prefixedBy(Object item) {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfo(item.getClass());
        return new Options(
                typeInfo.getTypeName(),
                (item instanceof Identifiable || item instanceof IdentifiableVid)
                        ? InventoryTypeService.toVid(item)
                        : typeInfo.getDisplayNameShort()
        );
    }

    public CustomOptions(String prefixItemName, String prefixItemVid) {
        super(prefixItemName, prefixItemVid);
    }

    public CustomOptions(Object prefixTarget, String prefixItemName) {
        super(prefixTarget, prefixItemName);
    }

    public CustomOptions(Identifiable... prefixTarget) {
        super(prefixTarget);
    }
}
