/*
 * Builds the event recording that a repository repair failed, with the repository name and the
 * readable duration in its description. It extends AbstractRepositoryEvent, sets the inherited
 * lParam to the repository id, and overrides the two parameter getters to return the inherited
 * lParam and rParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "8A9E9EB53A3021E1013A3021E1497G81", id = "br.repair.failed",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}, isTransient = false)
public class BackupRepositoryRepairFailedEvent extends AbstractRepositoryEvent {
    public BackupRepositoryRepairFailedEvent(BackupRepository br, int secondsSpent) {
        setL7Title("event.br.repair.failed.title");

        setL7Description("event.br.repair.failed.text",
                br.getName(),
                RenderingUtils.prettySeconds(secondsSpent));
        // Only lParam is assigned here; the rParam returned below is whatever the parent class
        // holds.
        lParam = br.getId();
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
