/*
 * Builds the event for a started self-backup. It carries the target repositories, the process
 * UUID, the kind of initiator and the initiating account. Only the target names go into the
 * description. The process UUID, initiator and account are kept for consumers through getters, so
 * the started, finished and stopped events of one run share the same process UUID value.
 */
package com.company.product.services.selfbackup.core.event;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.CommonUtils;

import java.util.List;

@EventObject(
        uuid = "3115D0060C004777BCAC26889C0C4F99",
        id = "sbk.backup.started",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class BackupSystemStartedEvent extends AbstractEvent {
    private List<BackupRepository> targets;
    private String processUuid;
    // Stores the kind of initiator from AbstractRequest.INITIATOR. The account that started the
    // run is kept apart in initiatorUser.
    private AbstractRequest.INITIATOR initiator;
    private AccountInfo initiatorUser;

    // The parameter order here is targets first, then process UUID, which differs from the
    // finished and stopped events. The title key takes no arguments, and the description gets just
    // the target names.
    public BackupSystemStartedEvent(List<BackupRepository> targets, String processUuid, AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) {
        this.targets = targets;
        this.processUuid = processUuid;
        this.initiator = initiator;
        this.initiatorUser = initiatorUser;
        this.setL7Title("selfbackup.event.started.title");
        this.setL7Description("selfbackup.event.started.text", CommonUtils.toNamesString(targets));
    }

    public AccountInfo getInitiatorUser() {
        return initiatorUser;
    }

    public List<BackupRepository> getTargets() {
        return targets;
    }

    public String getProcessUuid() {
        return processUuid;
    }

    public AbstractRequest.INITIATOR getInitiator() {
        return initiator;
    }
}
