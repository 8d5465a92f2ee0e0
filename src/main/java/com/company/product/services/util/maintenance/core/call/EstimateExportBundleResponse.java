/*
 * Carries an estimated export bundle size as a BigInteger; setSize returns this for chaining.
 */
package com.company.product.services.util.maintenance.core.call;

import java.math.BigInteger;

public class EstimateExportBundleResponse {

    private BigInteger size;

    public BigInteger getSize() {
        return size;
    }

    public EstimateExportBundleResponse setSize(BigInteger size) {
        this.size = size;

        return this;
    }
}
