/*
 * Builds the non-transient error77 notification for a backup object, using the object's name as
 * the only argument of both title and description. The repository is read solely for its id, which
 * getLParam returns; getRParam returns the static backup-repository type UUID. Apart from the keys
 * and uuid, the constructor reads the same values as EventError76.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EF03F18B070013F1A2DDF2C0001",
        id    = "error77",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class EventError77 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError77(BackupRepository br, BackupObject bo) {
        setL7Title("notification.error77.title", bo.getName());
        setL7Description("notification.error77.text", bo.getName());
        // A null br throws here, after both messages are set, so the constructor still fails as a
        // whole.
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
