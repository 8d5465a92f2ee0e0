package com.company.product.api.plugin.features.olr;

/**
 * An item attribute a search criterion can compare; each application has its own set.
 */
public interface OlrSearchAttribute {
}
