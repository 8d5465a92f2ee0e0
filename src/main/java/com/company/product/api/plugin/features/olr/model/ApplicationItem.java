/*
 * Abstract root of the item model, adding a uuid string to what NamedRestorableItem provides;
 * subclasses set the uuid through the generated setter.
 */
package com.company.product.api.plugin.features.olr.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An item of an application database.
 */
@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public abstract class ApplicationItem extends NamedRestorableItem {
    private String uuid;
}
