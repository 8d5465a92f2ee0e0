/*
 * Builds the event reporting that a backup repository was attached, including how long it took. It
 * extends AbstractEvent directly and implements ParameterAware itself, so it declares its own
 * lParam and rParam. The pair is the repository id plus the backup-repository resource type
 * identifier.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "8A9E9EEF3D124DDD013D1264A5AD0005", id = "br.attached",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}, isTransient = false)
public class BackupRepositoryAttachedEvent extends AbstractEvent implements ParameterAware {
    // Set only in the constructor from br.getId(); getLParam returns it, so it is null only if the
    // repository had no id.
    private Long lParam;
    // Static, so it is computed once when the class is initialised and shared by every instance;
    // getRParam therefore returns the same type identifier for all attached events.
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public BackupRepositoryAttachedEvent(BackupRepository br, int secondsSpent) {
        setL7Title("event.br.attached.title");

        // Description arguments are the repository name and then the readable duration of the
        // attach operation.
        setL7Description("event.br.attached.text",
                br.getName(),
                RenderingUtils.prettySeconds(secondsSpent));
        lParam = br.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
