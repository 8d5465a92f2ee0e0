/*
 * Builds a critical error event about one backup object of a repository. Title and description
 * name the object, while the repository contributes only its id, stored in the inherited lParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

@EventObject(
    uuid = "8A9E9EF23GO8G8UD013DB5CF6CBF0385",
    id = "error290",
    isTransient = false,
    isCritical = true,
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
public class EventError290 extends AbstractRepositoryEvent {
    public EventError290(BackupRepository br, BackupObject backupObject) {
        setL7Title("notification.error290.title", backupObject.getName());
        setL7Description("notification.error290.text", backupObject.getName());
        // The id comes from br, not from the backup object, so the event is filed against the
        // repository.
        lParam = br.getId();
    }

}
