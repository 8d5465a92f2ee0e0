/*
 * Builds the alarm raised when a maintenance action on a repository fails. The action's
 * description text goes into both the title and the description. The description also carries the
 * repository name, the duration and a reason derived from the throwable. The annotation marks it
 * unique, and lParam plus the caller's uuid identify the repository and the run.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import org.thymeleaf.util.StringUtils;

@EventObject(uuid = "8A9E9EB53A3021E1013A302D57940002", id = "br.maintenance.failed",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}, unique = true, isTransient = false)
public class BackupRepositoryMaintenanceFailedAlarm extends AbstractRepositoryEvent {
    private String uuid;

    public BackupRepositoryMaintenanceFailedAlarm(BackupRepository br, Throwable t, int secondsSpent, BackupService.REPO_ACTION action, String uuid) {
        // Computed once and used twice: as returned in the title, and capitalized by thymeleaf
        // StringUtils in the description; for example, a description of check gives check in the
        // title and Check in the text.
        String actionText = getDescription(action);
        setL7Title("event.br.maintenance.failed.title", actionText, br.getName());

        setL7Description("event.br.maintenance.failed.text",
                StringUtils.capitalize(actionText),
                br.getName(),
                RenderingUtils.prettySeconds(secondsSpent),
                getReason(t.getMessage() == null ? null : Utils.getDescription(t)));
        lParam = br.getId();
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }
}
