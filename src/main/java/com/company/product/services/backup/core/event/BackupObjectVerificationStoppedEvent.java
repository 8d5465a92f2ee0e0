/*
 * Builds the event recording that a backup object verification was stopped before it completed. It
 * has the same shape as the finished event: a fixed title, and a description with the object name
 * and the prettySeconds duration. It also sets lParam to the repository id and keeps the caller's
 * uuid for getUuid.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "2C9094394F2C50DD014F2C50DD3B0072", id = "bo.verification.stopped",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}, isTransient = false)
public class BackupObjectVerificationStoppedEvent extends AbstractRepositoryEvent {
    private String uuid;

    public BackupObjectVerificationStoppedEvent(BackupRepository br, BackupObject bo, int secondsSpent, String uuid) {
        setL7Title("event.bo.verification.stopped.title");

        // The order is name, then duration; secondsSpent is an int of whole seconds, converted to
        // readable text by RenderingUtils.prettySeconds.
        setL7Description("event.bo.verification.stopped.text",
                bo.getName(),
                RenderingUtils.prettySeconds(secondsSpent));
        // The repository id, not the object id, goes into lParam, so this event is indexed under
        // the repository.
        lParam = br.getId();
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }
}
