/*
 * Builds an error event about a backup object within a repository. The title names the object and
 * the description is the caller's alert text.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

@EventObject(
        uuid = "8A9E9EB53A3021E1013A302D57940273",
        id = "error180",
        isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
public class EventError180 extends AbstractRepositoryEvent {
    // Only br's id is taken from the repository. The text comes entirely from the backup object's
    // name and alertText.
    public EventError180(BackupRepository br, BackupObject bo, String alertText) {

        setL7Title("notification.error180.title", bo.getName());
        setL7Description("notification.error180.text", alertText);
        // lParam is not declared here, so it is the field inherited from AbstractRepositoryEvent,
        // which this constructor must set.
        lParam = br.getId();
    }

}
