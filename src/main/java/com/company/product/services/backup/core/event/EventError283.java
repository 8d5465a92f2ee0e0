/*
 * Builds a critical error event for a backup repository. It uses the plain name rather than the
 * desired name in both title and description. getLParam returns the repository id, and getRParam
 * returns the backup repository type uuid, which is shared by every instance through a static
 * field.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "8A9E9EB53A3021E1013A402D57940283",
        id = "error283",
        isTransient = false,
        isCritical = true,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
public class EventError283 extends AbstractEvent implements ParameterAware {
    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    // br must be non-null, because its name and id are read during construction.
    public EventError283(BackupRepository br) {
        setL7Title("notification.error283.title", br.getName());
        setL7Description("notification.error283.text", br.getName());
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
