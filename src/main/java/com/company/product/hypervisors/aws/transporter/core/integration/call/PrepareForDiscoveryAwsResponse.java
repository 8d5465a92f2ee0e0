/*
 * Extends the shared prepare-for-discovery response with a single power-state flag, which the
 * caller fills in through a chained setter and reads back with isPoweredOn.
 */
package com.company.product.hypervisors.aws.transporter.core.integration.call;

import com.company.product.services.transporter.core.integration.call.PrepareForDiscoveryResponse;

public class PrepareForDiscoveryAwsResponse extends PrepareForDiscoveryResponse {
    private boolean poweredOn;                  // whether the transporter VM is powered on
    
    
    public boolean isPoweredOn() {
        return poweredOn;
    }
    
    /**
     * Returns this so the flag can be set in the same expression that builds the response; the
     * flag is false until set.
     */
    public PrepareForDiscoveryAwsResponse setPoweredOn(boolean poweredOn) {
        this.poweredOn = poweredOn;
        return this;
    }
}
