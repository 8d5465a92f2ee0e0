/*
 * Announces the start of a bare-metal restore, keeping the operation id, session id, backup name,
 * target host and user for later readers. It is marked non-transient. The constructor sets all
 * five fields, then sets a title key and a description built from the backup name, target host and
 * user.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
uuid = "F3CADB497E0A45CE94BEE97B0CA6BBB7",
id = "physical.bmr.started",
supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR},
isTransient = false
)
public class BmrStartedEvent extends AbstractEvent
{
    // All five fields are set only in the constructor and have no setters, so they keep their
    // constructor values for the event's lifetime.
    private String                operationUuid;
    private String                sessionUuid;
    private String                backupName;
    private String                targetHost;
    private String                user;

    public BmrStartedEvent(String operationUuid,
                           String sessionUuid,
                           String backupName,
                           String targetHost,
                           String user,
                           AbstractRequest.INITIATOR initiator)
    {
        this.operationUuid = operationUuid;
        this.sessionUuid = sessionUuid;
        this.backupName = backupName;
        this.targetHost = targetHost;
        this.user = user;
        this.setL7Title("physical.bmr.started.title");
        // The description arguments are the backup name, the target host and the user, in that
        // order. The operation and session ids are not in the message and are available only
        // through their getters.
        this.setL7Description("physical.bmr.started.text", backupName, targetHost, user);
    }

    public String getOperationUuid()
    {
        return operationUuid;
    }

    public String getSessionUuid()
    {
        return sessionUuid;
    }

    public String getBackupName()
    {
        return backupName;
    }

    public String getTargetHost()
    {
        return targetHost;
    }

    public String getUser()
    {
        return user;
    }
}
