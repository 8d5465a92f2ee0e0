/*
 * Builds a transient has-stopped notification with id bmr18 from a repository action reason and
 * the event source. It extends the repository event base, which supplies the conversion of the
 * reason into readable text.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

//--- 18
@EventObject(
uuid = "0B78FD8B2DCF465CA17613CC7E91B192",
id = "bmr18",
supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING},
isTransient = true
)
public class BmrEventError18 extends AbstractRepositoryEvent
{
    public BmrEventError18(Identifiable eventSource, BackupService.REPO_ACTION reason)
    {
        // The reason becomes display text through the inherited getDescription before any key is
        // set, so a failure in that conversion happens before the title is assigned.
        String reasonText = this.getDescription(reason);
        
        this.setL7Title("notification.bmr.has.stopped");
        // The arguments are the reason text, then the source name. A null eventSource throws
        // NullPointerException here.
        this.setL7Description("notification.bmr18.text", reasonText, eventSource.getName());
    }
}
