/*
 * Item type with no fields of its own, told apart from other items only by its class.
 */
package com.company.product.api.plugin.features.olr.onedrive;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;

import lombok.ToString;

@ToString(callSuper = true)
public class Drive extends ApplicationItem {
}
