/*
 * Builds a non-transient event whose title names a VM and whose description names a replica.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

@EventObject(uuid = "59804A25FEBF11EDBE580242AC120002",
        id = "error.rtrf4.move.replica.transporter.not.have.journal.service",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class EventRtrf4 extends AbstractEvent {

    public EventRtrf4(String vmName, String replicaName) {
        // Only the title has a null fallback, using the localized common.na text; the replicaName
        // value below is passed as given.
        setL7Title("vmware.event.real.time.replication.rtrf4.transporter.not.have.journal.service.title",
                vmName != null ? vmName : Lang.get("common.na"));
        // The description key is split over two literals that the compiler joins into one
        // constant.
        setL7Description("vmware.event.real.time.replication.rtrf4.transporter.not.have.journal" +
                ".service.text", replicaName);
    }
}
