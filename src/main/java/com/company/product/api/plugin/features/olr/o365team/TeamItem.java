/*
 * Item type without fields of its own, distinguished only by its class.
 */
package com.company.product.api.plugin.features.olr.o365team;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;

import lombok.ToString;

@ToString(callSuper = true)
public class TeamItem extends ApplicationItem {
}
