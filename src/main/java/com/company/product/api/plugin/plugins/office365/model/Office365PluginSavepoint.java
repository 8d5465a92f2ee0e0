/*
 * Adds one field to the shared savepoint fields: the original id, which stays null until set.
 * Everything else comes from the parent class.
 */
package com.company.product.api.plugin.plugins.office365.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A savepoint of a Microsoft 365 item; the original id is the item's id in the tenant.
 */
@Getter
@Setter
@Accessors(chain = true)
public class Office365PluginSavepoint extends AbstractPluginSavepoint {

    private String originalId;
}
