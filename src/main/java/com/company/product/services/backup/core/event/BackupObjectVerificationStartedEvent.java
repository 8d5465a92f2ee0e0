/*
 * Builds the event announcing that verification of a backup object has started. The description is
 * filled from getInitiatorTitle(initiator) and the object's name. Besides tying the event to the
 * repository through lParam, the constructor copies the uuid, resume flag, initiator, initiating
 * account and the object's id and name into fields. Listeners can then read these through the
 * getters without touching the BackupObject again.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

@EventObject(uuid = "8A9E9EF43ECBBE83013ECBBE837E0071", id = "bo.verification.started",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}, isTransient = false)
public class BackupObjectVerificationStartedEvent extends AbstractRepositoryEvent {
    private String uuid;
    // Only stored and returned by isResume; the title and description are the same whether it is
    // true or false.
    private boolean resume;
    private Long backupObjectId;
    private String backupObjectName;
    private AbstractRequest.INITIATOR initiator;
    // Kept exactly as passed and exposed by getInitiatorUser; only the initiator enum, through
    // getInitiatorTitle, reaches the description text.
    private AccountInfo initiatorUser;

    public BackupObjectVerificationStartedEvent(BackupRepository br, BackupObject bo, AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser, String uuid, boolean resume) {
        setL7Title("event.bo.verification.started.title");

        // The initiator title is argument one and the object name argument two; this is the
        // reverse of the finished and stopped events, which put the name first.
        setL7Description("event.bo.verification.started.text",
                getInitiatorTitle(initiator),
                bo.getName());
        lParam = br.getId();
        this.uuid = uuid;
        this.resume = resume;
        this.initiator = initiator;
        this.initiatorUser = initiatorUser;
        // Id and name are read at construction, so the event keeps the name the object had at this
        // moment even if the object is renamed later.
        this.backupObjectId = bo.getId();
        this.backupObjectName = bo.getName();
    }

    public AccountInfo getInitiatorUser() {
        return initiatorUser;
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

    public Long getBackupObjectId() {
        return backupObjectId;
    }

    public String getBackupObjectName() {
        return backupObjectName;
    }
}
