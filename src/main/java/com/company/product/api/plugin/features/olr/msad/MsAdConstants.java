/*
 * Defines NAME as the only search attribute for this package, via OlrSearchAttribute.
 */
package com.company.product.api.plugin.features.olr.msad;

import com.company.product.api.plugin.features.olr.OlrSearchAttribute;

public class MsAdConstants {

    public enum SEARCH_ATTRIBUTE implements OlrSearchAttribute {
        NAME
    }
}
