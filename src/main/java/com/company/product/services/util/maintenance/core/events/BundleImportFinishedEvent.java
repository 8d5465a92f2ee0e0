/*
 * Transient event with id "maintenance.import.done" that carries the creation time of the imported
 * bundle and whether custom state was reset. Both values are fixed in the constructor and can only
 * be read afterwards.
 */
package com.company.product.services.util.maintenance.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import org.joda.time.DateTime;

@EventObject(
        uuid = "8A838081554982D701554982D79D0000",
        id = "maintenance.import.done", isTransient = true, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING
})
public class BundleImportFinishedEvent extends AbstractEvent {
    // Creation time of the bundle that was imported, as given by the code raising the event.
    private DateTime bundleCreateTime;

    // Mirrors the resetCustomState choice made for the import.
    private boolean resetCustomState;

    // Both values are stored as given; null is not checked for the time.
    public BundleImportFinishedEvent(DateTime bundleCreateTime, boolean resetCustomState) {
        this.bundleCreateTime = bundleCreateTime;
        this.resetCustomState = resetCustomState;
    }

    public DateTime getBundleCreateTime() {
        return bundleCreateTime;
    }

    public boolean isResetCustomState() {
        return resetCustomState;
    }
}
