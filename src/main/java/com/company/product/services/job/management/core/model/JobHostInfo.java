/*
 * Carries a licensed unit's identifier with its socket count and last update time, set once in the
 * constructor and then only read through getters.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;

import org.joda.time.DateTime;

public class JobHostInfo {
    private LicensedUnitIdentifier identifier;
    private int socketCount;
    private DateTime lastUpdate;

    public JobHostInfo(LicensedUnitIdentifier identifier, int socketCount, DateTime lastUpdate) {
        this.identifier = identifier;
        this.socketCount = socketCount;
        this.lastUpdate = lastUpdate;
    }

    public LicensedUnitIdentifier getIdentifier() {
        return identifier;
    }

    public int getSocketCount() {
        return socketCount;
    }

    public DateTime getLastUpdate() {
        return lastUpdate;
    }
}
