/*
 * Builds the alarm raised when removing a backup repository fails. The description holds the
 * repository name and a reason string run through getReason. It extends AbstractEvent and
 * implements ParameterAware directly. lParam holds the repository id, and a static rParam holds
 * the backup-repository resource type identifier.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "2C9050823D0C9C3E013D0CA18CBE0001", id = "br.remove.failed",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}, isTransient = false)
public class BackupRepositoryRemoveFailedAlarm extends AbstractEvent implements ParameterAware {
    private Long lParam;
    // Class-level and computed once, so every instance reports the same resource type from
    // getRParam.
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public BackupRepositoryRemoveFailedAlarm(BackupRepository br, String reason) {
        setL7Title("event.br.remove.failed.title");

        // Takes the reason as a ready-made string rather than a Throwable; there is no duration
        // argument because the constructor receives no timing.
        setL7Description("event.br.remove.failed.text",
                br.getName(),
                getReason(reason));
        // br is dereferenced for both the name and the id, so it must be non-null.
        lParam = br.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
