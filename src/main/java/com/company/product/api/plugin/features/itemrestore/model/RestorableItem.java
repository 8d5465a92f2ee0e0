package com.company.product.api.plugin.features.itemrestore.model;

/**
 * Something a restore session lists and can restore.
 */
public abstract class RestorableItem {
}
