/*
 * Builds a non-transient event that names a VM in its title, with a description key split over two
 * literals.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

@EventObject(uuid = "59804A20FEBF11EDBE560242AC120002", id = "error.rtrf3.journal.service.not.established",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class EventRtrf3 extends AbstractEvent {

    public EventRtrf3(String vmName) {
        // With a null vmName the title uses the localized common.na text in its place.
        setL7Title("vmware.event.real.time.replication.rtrf3.journal.service.not.established.title",
                vmName != null ? vmName : Lang.get("common.na"));
        // The literals form one constant key, and the description takes no arguments.
        setL7Description("vmware.event.real.time.replication.rtrf3.journal.service.not.established" +
                ".text");
    }
}
