/*
 * Builds the event announcing that an update of a backup repository has started, with the
 * repository name as its only description argument. It extends AbstractEvent and implements
 * ParameterAware itself. lParam holds the repository id, and a static rParam is shared by all
 * instances and holds the backup-repository resource type identifier.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EB53A3021E1013A3034EB250004", id = "br.update.started",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}, isTransient = false)
public class BackupRepositoryUpdateStartedEvent extends AbstractEvent implements ParameterAware {
    private Long lParam;
    // Initialised once with the class, so getRParam gives the same value for every instance.
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public BackupRepositoryUpdateStartedEvent(BackupRepository br) {
        setL7Title("event.br.update.started.title");

        // The name is the only argument; there is no duration, because none is passed to the
        // constructor.
        setL7Description("event.br.update.started.text",
                br.getName());
        // Read once from br, so later changes to the repository's id are not seen by this event.
        lParam = br.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
