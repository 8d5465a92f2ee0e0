/*
 * Builds the event announcing the start, or resumption, of a maintenance action on a repository.
 * The constructor resolves the action text once and uses it in the title and, capitalized, in the
 * description. The description also carries the initiator title and the repository name. Unlike
 * the finished, stopped and failed maintenance events, it stores the action, the action text, the
 * repository name, the interrupt flag, the initiator and its account, the uuid and the resume flag
 * in fields. All of them are exposed through getters for listeners.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

import org.thymeleaf.util.StringUtils;

@EventObject(uuid = "8A9E9EF43ECBBE83013ECBBE837E0000", id = "br.maintenance.started",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}, isTransient = false)
public class BackupRepositoryMaintenanceStartedEvent extends AbstractRepositoryEvent {
    private String backupRepositoryName;
    private BackupService.REPO_ACTION action;
    // Boxed Boolean, so it can hold null as well as true or false; it is stored and returned only,
    // and never changes the text.
    private Boolean interruptSpaceReclaim;
    // Kept as a field rather than a local, so getActionText returns the same uncapitalized text
    // that went into the title.
    private String actionText;
    private String uuid;
    private boolean resume;
    private AbstractRequest.INITIATOR initiator;
    private AccountInfo initiatorUser;

    public BackupRepositoryMaintenanceStartedEvent(BackupRepository br, BackupService.REPO_ACTION action, AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser, Boolean interruptSpaceReclaim, String uuid, boolean resume) {
        actionText = getDescription(action);
        // The title takes only the action text; unlike the other maintenance events, the
        // repository name is not a title argument here.
        setL7Title("event.br.maintenance.started.title", actionText);

        // Arguments in order: capitalized action text, initiator title, repository name.
        setL7Description("event.br.maintenance.started.text",
                StringUtils.capitalize(actionText),
                getInitiatorTitle(initiator),
                br.getName());
        lParam = br.getId();
        // The name is captured now, so getBackupRepositoryName keeps the value from the start of
        // the action even if the repository is renamed later.
        this.backupRepositoryName = br.getName();
        this.action = action;
        this.interruptSpaceReclaim = interruptSpaceReclaim;
        this.uuid = uuid;
        this.resume = resume;
        this.initiator = initiator;
        this.initiatorUser = initiatorUser;
    }

    public AccountInfo getInitiatorUser() {
        return initiatorUser;
    }

    public String getBackupRepositoryName() {
        return backupRepositoryName;
    }

    public BackupService.REPO_ACTION getAction() {
        return action;
    }

    public Boolean getInterruptSpaceReclaim() {
        return interruptSpaceReclaim;
    }

    public String getActionText() {
        return actionText;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isResume() {
        return resume;
    }

    public AbstractRequest.INITIATOR getInitiator() {
        return initiator;
    }
}
