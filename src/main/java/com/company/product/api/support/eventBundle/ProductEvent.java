/*
 * Base class of reported events. The type field is filled from the runtime subclass's simple name,
 * such as ProductUpgradeEvent, so renaming a subclass changes that value.
 */
package com.company.product.api.support.eventBundle;

/**
 * An event of this installation reported to the update server; the type names the kind of event.
 */
public abstract class ProductEvent {

    private final String type = getClass().getSimpleName();
}
