/*
 * Builds a critical error event for a backup repository. It carries a caller-supplied count and
 * the repository's desired name in the description, and the name alone in the title. It is the
 * only event here whose annotation sets supportsJobs to false. The repository id and the backup
 * repository type uuid come back through getLParam and getRParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "8A9E9EF14391CF665H3391CF66289001",
        id = "error186",
        isTransient = false,
        isCritical = true,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING },
        supportsJobs = false
)
public class EventError186 extends AbstractEvent implements ParameterAware {
    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError186(int newCount, BackupRepository br) {
        setL7Title("notification.error186.title", br.getNameDesired());
        // newCount is passed unchanged as an int, and any formatting of it is left to the
        // description handling.
        setL7Description("notification.error186.text", newCount, br.getNameDesired());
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
