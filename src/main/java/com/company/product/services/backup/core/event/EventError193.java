/*
 * Builds a critical error event for a failed repository action. The title combines text for the
 * action with the repository name, and the description is the caller's alert text.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

import org.apache.commons.lang3.StringUtils;

@EventObject(
    uuid = "8A9E9EB53A3021E1013A402D57940273",
    id = "error193",
    isTransient = false,
    isCritical = true,
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
public class EventError193 extends AbstractRepositoryEvent {
    public EventError193(BackupRepository br, BackupService.REPO_ACTION action, String alertText) {
        // getDescription is inherited from AbstractRepositoryEvent. Its result is capitalized for
        // the title, and StringUtils.capitalize leaves a null or empty value unchanged.
        String actionText = getDescription(action);
        setL7Title("notification.error193.title", StringUtils.capitalize(actionText), br.getName());
        setL7Description("notification.error193.text", alertText);
        // Sets the lParam field inherited from the base class.
        lParam = br.getId();
    }
    
}
