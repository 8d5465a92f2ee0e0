/*
 * Builds the event announcing that a repository repair has started. The description holds only the
 * repository name, since no timing exists yet at the start. The inherited lParam is set to the
 * repository id, and the overridden getters return the inherited lParam and rParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

@EventObject(uuid = "8A9E9EB53A3021E1013A3021E1470GF5", id = "br.repair",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}, isTransient = false)
public class BackupRepositoryRepairStartedEvent extends AbstractRepositoryEvent {
    public BackupRepositoryRepairStartedEvent(BackupRepository br) {
        setL7Title("event.br.repair.started.title");

        // A single argument, the repository name; unlike the repair failed and success events
        // there is no duration.
        setL7Description("event.br.repair.started.text",
                br.getName());
        lParam = br.getId();
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        // Passes through the parent's rParam, which this class does not set.
        return rParam;
    }
}
