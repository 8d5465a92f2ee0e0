/*
 * Builds the non-transient error76 notification for a backup object in a repository. Both title
 * and description are filled from the object's name alone; the repository contributes only its id,
 * stored as lParam. getRParam returns the backup-repository type UUID held once for the class.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EF63EB1C326013EB1C326650000",
        id    = "error76",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class EventError76  extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError76(BackupRepository br, BackupObject bo) {
        setL7Title("notification.error76.title", bo.getName());
        setL7Description("notification.error76.text", bo.getName());
        // The only read of br: the messages describe bo, yet lParam holds the repository id, so a
        // null br throws here after both messages are set.
        this.lParam = br.getId();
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
