/*
 * Builds the event raised after a backup repository is updated. The constructor fills a title key
 * and a description key with the repository name and the time spent, and records the repository
 * id. Through ParameterAware, getLParam returns that id and getRParam returns the backup
 * repository type uuid, so the pair tells which repository the event is about.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

@EventObject(
        uuid = "8A9E9EB53A3021E1013A3021E1400000",
        id = "br.updated",
        isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
public class BackupRepositoryUpdatedEvent extends AbstractEvent implements ParameterAware {
    private Long lParam;
    // Static, so every instance reports the same type uuid, which is read once when the class
    // loads.
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public BackupRepositoryUpdatedEvent(BackupRepository br, int secondsSpent) {
        setL7Title("event.br.updated.title");
        // The caller gives whole seconds, and RenderingUtils.prettySeconds turns them into display
        // text before they reach the description.
        setL7Description("event.br.updated.text", br.getName(), RenderingUtils.prettySeconds(secondsSpent));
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
