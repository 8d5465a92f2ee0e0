/*
 * Builds the event raised for one backup repository as its backup begins. Through ParameterAware,
 * the event exposes two values: the repository id as the left parameter, and the resource type
 * UUID for backup repositories as the right one. The description names the initiator and the
 * repository.
 */
package com.company.product.services.selfbackup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "ED1D2FAF9F5D41B4BC7816C6E5D53A3D",
        id = "sbk.backup.target.started",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class BackupSystemTargetStartedEvent extends AbstractEvent implements ParameterAware {
    // Holds the id of the repository passed to the constructor, so the event can be tied to that
    // one repository.
    protected Long lParam;
    // This value is static, so every instance returns the same type UUID. It is resolved once,
    // when the class is initialised.
    protected static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    // The description gets the initiator title from getInitiatorTitle first, then the repository
    // name. The br argument must be non-null, because getId and getName are called on it.
    public BackupSystemTargetStartedEvent(BackupRepository br, AbstractRequest.INITIATOR initiator) {
        lParam = br.getId();
        this.setL7Title("selfbackup.event.target.started.title");
        this.setL7Description("selfbackup.event.target.started.text", getInitiatorTitle(initiator), br.getName());
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
