package com.company.product.api.plugin.features.itemrestore.call;

/**
 * What a call on an item restore session returns.
 */
public abstract class Result {
}
