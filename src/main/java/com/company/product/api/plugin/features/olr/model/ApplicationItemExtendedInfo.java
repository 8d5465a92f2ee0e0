package com.company.product.api.plugin.features.olr.model;

/**
 * All the properties of an application item.
 */
public abstract class ApplicationItemExtendedInfo {
}
