/*
 * Builds the event recording that a repository maintenance action was stopped. The title and
 * description follow the other maintenance events: the action text, capitalized in the
 * description, plus the repository name and the duration. A reason is appended as a plain string
 * through getReason. lParam holds the repository id, and the caller's uuid is kept for getUuid.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.RenderingUtils;

import org.thymeleaf.util.StringUtils;

@EventObject(uuid = "2C9094394F2C50DD014F2C50DD3B0000", id = "br.maintenance.stopped",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}, isTransient = false)
public class BackupRepositoryMaintenanceStoppedEvent extends AbstractRepositoryEvent {
    private String uuid;

    // Unlike the failed alarm, which derives its reason from a Throwable, this constructor takes
    // the reason as a String and passes it straight to getReason without checking it.
    public BackupRepositoryMaintenanceStoppedEvent(BackupRepository br, int secondsSpent, BackupService.REPO_ACTION action, String uuid, @N String reason) {
        String actionText = getDescription(action);
        // Title arguments are the uncapitalized action text and the repository name.
        setL7Title("event.br.maintenance.stopped.title", actionText, br.getName());

        setL7Description("event.br.maintenance.stopped.text",
                StringUtils.capitalize(actionText),
                br.getName(),
                RenderingUtils.prettySeconds(secondsSpent),
                getReason(reason));
        lParam = br.getId();
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }
}
