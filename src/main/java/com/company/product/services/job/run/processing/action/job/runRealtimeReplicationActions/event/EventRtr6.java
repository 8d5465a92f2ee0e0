/*
 * Builds a non-transient event for a named VM, whose description key is split across two string
 * literals joined at compile time.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

@EventObject(uuid = "C1A71FEEFEBF11EDBE560242AC120002", id = "error.rtr6.exceeded.rpo.checkbox.setting",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class EventRtr6 extends AbstractEvent {

    public EventRtr6(String vmName) {
        // For a null vmName the title shows the localized common.na text instead.
        setL7Title("vmware.event.real.time.replication.rtr6.exceeded.rpo.checkbox.setting.title",
                vmName != null ? vmName : Lang.get("common.na"));
        // The concatenation yields one constant key; the description placeholder gets vmName even
        // when it is null.
        setL7Description("vmware.event.real.time.replication.rtr6.exceeded.rpo.checkbox.setting" +
                ".text", vmName);
    }
}
