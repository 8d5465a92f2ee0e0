/*
 * Lists NAME as the only search attribute for this package, typed through the OlrSearchAttribute
 * interface.
 */
package com.company.product.api.plugin.features.olr.exchange;

import com.company.product.api.plugin.features.olr.OlrSearchAttribute;

public class ExchangeConstants {

    public enum SEARCH_ATTRIBUTE implements OlrSearchAttribute {
        NAME
    }
}
