/*
 * Edits an existing transporter host and rolls back its pending edits, and checks the licence
 * before a host is added. update locks the host, copies the request's fields and secrets onto it,
 * and lets the subclass apply its type-specific part. It then either marks the change pending or
 * commits it, saves, and raises log and event entries. The lock is always released at the end.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.event.TransporterEditedEvent;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Editing of transporter hosts, shared by the operations of each transporter type. An edit of the
 * address, ports, logging, proxy role or key stays pending until the next discovery proves it;
 * other edits are committed at once.
 */
public abstract class AbstractManageTransporterOperation extends AbstractTransporterOperation {

    /**
     * Placeholder the web interface sends for a secret it did not change.
     */
    protected static final String FAKE_PASSWORD = "$FAKE_PASSWORD$";

    /**
     * Built once when the class loads, from the localized lock text, and shared by every edit.
     */
    protected static final LockOwner LOCK_OWNER = toLockOwner(Lang.get("services.transporter.lock.edit"));

    @Autowired
    private LicensingService licensingService;

    /**
     * Each type applies the part of an update request that belongs to its deployment info, and
     * rejects requests of other types.
     */
    protected abstract void updateDeploymentInfo(TransporterHost th, AddTransporterRequest request) throws TransporterServiceException;

    /**
     * The licence bounds how many transporters there are; VM agents are not counted.
     */
    protected void assertCanAdd() throws LicensingServiceException {
        // Hosts of type VMAGENT are left out of the count: with 10 hosts of which 3 are VM agents,
        // 7 is checked against the limit.
        int count = gr.getInstanceCount(TransporterHost.class) - gr.getInstanceCount(TransporterHost.class, null,
                TransporterHost.TYPE_FIELD, TransporterHost.TYPE.VMAGENT);
        licensingService.assertCanAddMore(LicensingConstants.PROPERTY.SYS_MAX_TRANSPORTER_COUNT, count);
    }

    public EditTransporterResponse update(AddTransporterRequest request) throws TransporterServiceException {
        // Declared outside the try so the finally block can release whatever lock was taken.
        LockResult lock = null;
        try {
            TransporterHost th = gr.get(TransporterHost.class, request.getId());
            ValidationUtils.assertNotNull(th, "common.no.item");
            // Single attempt with no retry, so an edit fails at once when another owner holds the
            // host.
            lock = lockObjectOnlyExclusively(th, LOCK_OWNER, LockingConstants.LOCK_REASON.EDIT_TRANSPORTER);
            // Reattached once the lock is held, and all edits below go to this instance.
            th = gr.reattach(th);

            // Shared fields are applied before the subclass part, so updateDeploymentInfo sees the
            // updated host.
            applyRequest(th, request);
            updateDeploymentInfo(th, request);

            // Critical changes are held as pending for discovery to prove; anything else is
            // applied at once.
            if (th.areCriticalChanges()) {
                th.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
            } else {
                th.applyEditChanges();
            }
            th.setUpdated(DatetimeUtils.getCurrentDatetime());
            // The saved instance is kept, so the log, event and response use it.
            th = gr.save(th);

            alerter.l7info(Options.prefixedBy(th), "services.transporter.modified", th.getName(), th.toString());
            alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterEditedEvent(th));
            return new EditTransporterResponse(th);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        } finally {
            // Runs on success and failure alike, so a failed edit never leaves the host locked.
            lockService.unlock(lock);
        }
    }

    /**
     * Copies the request's values onto the host; a null value leaves the field as it is.
     */
    protected void applyRequest(TransporterHost th, AddTransporterRequest request) {
        if (request.getName() != null) {
            th.setName(request.getName());
        }
        if (request.getDescription() != null) {
            th.setDescription(request.getDescription());
        }
        // A host marked preventModification keeps its address: a request with a different host is
        // ignored silently, while the same host is accepted.
        if (request.getHost() != null && !(Boolean.TRUE.equals(th.getPreventModification()) && !request.getHost().equals(th.getHost()))) {
            th.setHost(request.getHost());
        }
        if (request.getPort() != null) {
            th.setPort(request.getPort());
        }
        if (request.getDataPortRangeStart() != null) {
            th.setDataPortRangeStart(request.getDataPortRangeStart());
        }
        if (request.getDataPortRangeEnd() != null) {
            th.setDataPortRangeEnd(request.getDataPortRangeEnd());
        }
        if (request.getLoadFactor() != null) {
            th.setLoadFactor(request.getLoadFactor());
        }
        if (request.getAdditionalLoadFactor() != null) {
            th.setAdditionalLoadFactor(request.getAdditionalLoadFactor());
        }
        if (request.getLoggingLevel() != null) {
            th.setLoggingLevel(request.getLoggingLevel());
        }
        // Not null-guarded, so a request without this date clears it.
        th.setDisableDebugLoggingDate(request.getDisableDebugLoggingDate());
        if (request.getMonitorAddressChanges() != null) {
            th.setMonitorAddressChanges(request.getMonitorAddressChanges());
        }
        if (request.getFirewalled() != null) {
            th.setFirewalled(request.getFirewalled());
        }
        if (request.getPreventModification() != null) {
            th.setPreventModification(request.getPreventModification());
        }
        // Always overwritten from the request, unlike the optional fields around it.
        th.setIsProxyTransporter(request.isProxyTransporter());
        if (request.getTransporterPool() != null) {
            th.setTransporterPool(request.getTransporterPool());
        }
        if (request.getAllowVmwarevSphereCapability() != null) {
            th.setAllowVmwarevSphereCapability(request.getAllowVmwarevSphereCapability());
        }
        if (request.getAllowRepositoryManagementCapability() != null) {
            th.setAllowRepositoryManagementCapability(request.getAllowRepositoryManagementCapability());
        }
        if (request.getCredentialVid() != null) {
            th.setCredentialVid(request.getCredentialVid());
        }
        // Secrets are applied last, into the host's runtime info rather than onto the host.
        applySecrets(th.getRuntimeInfo(), request);
    }

    /**
     * A new password or key is taken unless it is the placeholder; a new certificate is taken only
     * when the request says it was changed.
     */
    protected void applySecrets(RuntimeInfo ri, AddTransporterRequest request) {
        // Null and the placeholder both keep the current password; any other value replaces it.
        if (request.getMasterPassword() != null && !FAKE_PASSWORD.equals(request.getMasterPassword())) {
            ri.setPassword(request.getMasterPassword());
        }
        if (request.getPreSharedKey() != null && !FAKE_PASSWORD.equals(request.getPreSharedKey())) {
            ri.setKey(request.getPreSharedKey());
        }
        // A fingerprint without the change flag is ignored, and the uuid is taken only together
        // with a new certificate.
        if (request.isChangeCertificate() && request.getFingerprint() != null) {
            ri.setFingerprint(request.getFingerprint());
            if (request.getUuid() != null) {
                ri.setUuid(request.getUuid());
            }
        }
    }

    /**
     * Undoes pending edits. A host still waiting for its first discovery stays in that state.
     */
    public void rollback(TransporterHost th) throws TransporterServiceException {
        try {
            th = gr.reattach(th);
            // Pending edits are dropped first; the status check below then decides what state is
            // left.
            th.rollbackEditChanges();
            // The status is reset to NONE only when neither creation nor deployment is pending, so
            // those states survive a rollback.
            if (!th.getStateInfo().getChangeStatus().createIsPending() && !th.getStateInfo().getChangeStatus().deployIsPending()) {
                th.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
            }
            // Flushed now so the rollback reaches the database before the log entry is written.
            gr.saveAndFlush(th);
            alerter.l7info(Options.prefixedBy(th), "services.transporter.rollback");
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }
}
