/*
 * Builds a non-transient event that names a VM in its title and puts two integer counts in its
 * description.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

@EventObject(uuid = "FE70BB1EDBA248F88BF22C3353A0D6B4",
        id = "error.rtrn1.io.filter.daemon.retry.connect.journal.service",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class EventRtrn1 extends AbstractEvent {

    // num and numSleep are boxed Integers passed straight to the description, so null values reach
    // the formatter unchanged.
    public EventRtrn1(String vmName, Integer num, Integer numSleep) {
        // Both message keys are split over literals the compiler joins; the key spelling must
        // match the message bundle exactly, including its misspelled word.
        setL7Title("vmware.event.real.time.replication" +
                        ".rtrn1.daemon.retry.conncection.journal.service.title",
                vmName != null ? vmName : Lang.get("common.na"));
        // Argument order matters: num fills the first description placeholder and numSleep the
        // second.
        setL7Description("vmware.event.real.time.replication" +
                        ".rtrn1.daemon.retry.conncection.journal.service.text",
                num, numSleep);
    }
}
