package com.company.product.api.plugin.features.olr.model;

import lombok.ToString;

/**
 * An application item that is a container without a type of its own.
 */
@ToString(callSuper = true)
public class BaseItem extends ApplicationItem {
}
