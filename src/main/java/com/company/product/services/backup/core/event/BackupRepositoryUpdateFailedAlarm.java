/*
 * Builds the alarm raised when updating a backup repository fails. The description holds the
 * repository name and a reason derived from the throwable. It is marked unique in its annotation.
 * It implements ParameterAware directly, with lParam holding the repository id and a static rParam
 * holding the backup-repository resource type identifier.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.Utils;

@EventObject(uuid = "8A9E9EB53A3021E1013A302D57940002", id = "br.update.failed",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}, unique = true, isTransient = false)
public class BackupRepositoryUpdateFailedAlarm extends AbstractEvent implements ParameterAware {
    private Long lParam;
    // Static and resolved once, so all instances share the same resource type through getRParam.
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public BackupRepositoryUpdateFailedAlarm(BackupRepository br, Throwable t) {
        setL7Title("event.br.update.failed.title");

        setL7Description("event.br.update.failed.text",
                br.getName(),
                getReason(t.getMessage() == null ? null : Utils.getDescription(t)));
        // br must be non-null; its name and id are both read in this constructor.
        lParam = br.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
