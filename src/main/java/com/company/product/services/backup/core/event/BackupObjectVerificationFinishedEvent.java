/*
 * Builds a non-transient event saying that verification of one backup object has finished. Its
 * localized description is filled with the object's name and the time spent, rendered by
 * prettySeconds. The event is tied to the repository through lParam, not to the object. The
 * caller's uuid is kept and returned unchanged by getUuid.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "8A9E9EF43ECBBE83013ECBC843390074", id = "bo.verification.finished",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}, isTransient = false)
public class BackupObjectVerificationFinishedEvent extends AbstractRepositoryEvent {
    private String uuid;

    public BackupObjectVerificationFinishedEvent(BackupRepository br, BackupObject bo, int secondsSpent, String uuid) {
        setL7Title("event.bo.verification.finished.title");

        // Arguments are positional: the object name comes first, then the formatted duration, so
        // the placeholders in the message key must keep that order.
        setL7Description("event.bo.verification.finished.text",
                bo.getName(),
                RenderingUtils.prettySeconds(secondsSpent));
        // lParam is inherited and receives the repository id, so any consumer of lParam sees the
        // repository and never the verified object.
        lParam = br.getId();
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }
}
