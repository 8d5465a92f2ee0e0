package com.company.product.services.licensing.allocation.model;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;

import org.joda.time.DateTime;

/**
 * There are no setters, so the values are fixed once the constructor has run.
 */
public class UsedHostInfo {
    private LicensedUnitIdentifier identifier;
    private int socketCount;
    private DateTime lastUpdate;

    /**
     * Nothing is validated. A zero or negative socket count and a null identifier or lastUpdate
     * are stored exactly as given.
     */
    public UsedHostInfo(LicensedUnitIdentifier identifier, int socketCount, DateTime lastUpdate) {
        this.identifier = identifier;
        this.socketCount = socketCount;
        this.lastUpdate = lastUpdate;
    }

    /**
     * Returns the host identifier.
     */
    public LicensedUnitIdentifier getIdentifier() {
        return identifier;
    }

    /**
     * Returns number of sockets/proc on the host.
     */
    public int getSocketCount() {
        return socketCount;
    }

    /**
     * Time of the last update of this information.
     */
    public DateTime getLastUpdate() {
        return lastUpdate;
    }
}
