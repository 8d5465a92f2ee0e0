/*
 * Builds the event recording that a repository maintenance action completed. The action text from
 * getDescription(action) appears in the title as returned and capitalized at the start of the
 * description, followed by the repository name and the readable duration. lParam holds the
 * repository id, and the caller's uuid is kept for getUuid.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.RenderingUtils;

import org.thymeleaf.util.StringUtils;

@EventObject(uuid = "8A9E9EF43ECBBE83013ECBC843390001", id = "br.maintenance.finished",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}, isTransient = false)
public class BackupRepositoryMaintenanceFinishedEvent extends AbstractRepositoryEvent {
    private String uuid;

    public BackupRepositoryMaintenanceFinishedEvent(BackupRepository br, int secondsSpent, BackupService.REPO_ACTION action, String uuid) {
        // Kept in a local variable so the title and the description use one lookup of the action
        // text, differing only in capitalization.
        String actionText = getDescription(action);
        setL7Title("event.br.maintenance.finished.title", actionText, br.getName());

        // Arguments in order: capitalized action, repository name, duration; unlike the failed
        // alarm there is no reason argument.
        setL7Description("event.br.maintenance.finished.text",
                StringUtils.capitalize(actionText),
                br.getName(),
                RenderingUtils.prettySeconds(secondsSpent));
        // Repository id for the inherited lParam.
        lParam = br.getId();
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }
}
