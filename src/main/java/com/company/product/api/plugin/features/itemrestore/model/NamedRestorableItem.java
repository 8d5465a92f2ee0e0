/*
 * Adds a name to a restorable item. The class stays abstract, so each kind of item must subclass
 * it.
 */
package com.company.product.api.plugin.features.itemrestore.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public abstract class NamedRestorableItem extends RestorableItem {
    private String name;
}
