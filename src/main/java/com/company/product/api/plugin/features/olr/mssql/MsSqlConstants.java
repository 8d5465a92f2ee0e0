/*
 * Declares NAME as the only search attribute for this package, via OlrSearchAttribute.
 */
package com.company.product.api.plugin.features.olr.mssql;

import com.company.product.api.plugin.features.olr.OlrSearchAttribute;

public class MsSqlConstants {

    public enum SEARCH_ATTRIBUTE implements OlrSearchAttribute {
        NAME
    }
}
