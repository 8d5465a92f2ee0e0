/*
 * Runs Office 365 item recovery in a restore session. createSession turns the service-level
 * request into the plugin-level Office365OlrRecoveryRequest. To do so it resolves the target
 * mailbox and location to GUIDs and loads the account's credentials from the inventory according
 * to the account's authentication type. The inherited recovery flow then reports progress through
 * the started, progress and complete event factories. Each event is tagged with the backup object
 * name, looked up from the session's target. The Spring-injected close operation is exposed to the
 * inherited closing logic.
 */
package com.company.product.services.rts.office365.core.operations;

import com.company.product.api.plugin.features.itemrestore.data.OverwriteBehaviour;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.office365.call.Office365OlrRecoveryRequest;
import com.company.product.api.services.recovery.office365.call.Office365RecoveryRequest;
import com.company.product.hypervisors.office365.discovery.core.model.O365Item;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.certificate.core.model.Certificate;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.operations.AbstractRecoveryOperation;
import com.company.product.services.flr.core.operations.CloseableItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;
import com.company.product.services.rts.rts.core.events.Office365RecoveryCompleteEvent;
import com.company.product.services.rts.rts.core.events.Office365RecoveryProgressEvent;
import com.company.product.services.rts.rts.core.events.Office365RecoveryStartedEvent;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class Office365RecoveryOperation
        extends
            AbstractRecoveryOperation<Office365SessionContext, OlrSession, Office365RecoveryRequest, Office365OlrRecoveryRequest>
        implements
            CloseableItemRecoveryOperation<Office365SessionContext, OlrSession> {

    /**
     * Field-injected close operation, returned by getSessionCloseOperation to the inherited
     * closing logic.
     */
    @Autowired
    private Office365SessionCloseOperation office365SessionCloseOperation;

    @Override
    public AbstractSessionCloseOperation<Office365SessionContext, OlrSession> getSessionCloseOperation() {
        return office365SessionCloseOperation;
    }

    @Override
    protected Office365OlrRecoveryRequest createSession(final Office365RecoveryRequest request)
            throws ItemRecoveryServiceException {
        try {
            // Any exception thrown from here on, checked or runtime, is turned into
            // ItemRecoveryServiceException by the catch below.
            final String targetMailboxVid = getTargetMailboxVid(request);
            final String accountVid = request.getAccountVid();
            final Office365DiscoveryItem office365DiscoveryItem = InventoryUtils.get(gr, accountVid);
            // A missing account stops recovery with a localized message naming the account VID.
            // This exception is itself wrapped again by the catch below.
            if (office365DiscoveryItem == null) {
                throw new ItemRecoveryServiceException(
                        Lang.get("services.rts.office365.object.does.not.exist", accountVid));
            }
            // Only one of the secret and certificate credentials is filled: with certificate auth
            // the client secret is null, otherwise the certificate bytes and password are null.
            // Username and password are copied from the account whichever auth type is set.
            final boolean isUseCertificate = office365DiscoveryItem.getAuthType().isCertificate();
            final Certificate cert = isUseCertificate ?
                    InventoryUtils.getExisting(gr, office365DiscoveryItem.getClientCertificateVid()) : null;
            final String clientSecret = isUseCertificate ? null : office365DiscoveryItem.getClientSecret();
            final byte[] certificate = cert != null ? cert.getCertificate() : null;
            final String certificatePassword = cert != null ? cert.getPassword() : null;
            // Recovery type and overwrite behaviour are converted from the service DTO types to
            // plugin types, and the Teams parameters are rebuilt through DtoHelperService.create.
            // The items and the session UUID are passed as given.
            return new Office365OlrRecoveryRequest(request.getSessionUuid(),
                    DtoHelperService.convertTo(RecoveryType.class, request.getRecoveryType()),
                    DtoHelperService.convertTo(OverwriteBehaviour.class, request.getOverwriteBehaviour()),
                    request.getItems(),
                    targetMailboxVid,
                    office365DiscoveryItem.getClientId(), office365DiscoveryItem.getTenantId(),
                    clientSecret /* for secret auth */,
                    office365DiscoveryItem.getUsername(), office365DiscoveryItem.getPassword(), /* for user/pwd auth */
                    certificate, certificatePassword, /* for certificate auth */
                    DtoHelperService.create(request.getOffice365TeamsRecoveryParameters()));
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }

    /**
     * Builds the target id: the mailbox VID is replaced by its inventory GUID when found, and a
     * found location's GUID is appended after a slash. For example, mailbox VID m1 with GUID g1
     * and location VID l1 with GUID g2 give "g1/g2".
     */
    private String getTargetMailboxVid(Office365RecoveryRequest request) {
        String targetMailboxVid = request.getTargetMailboxId();
        // Spring's StringUtils.isEmpty treats both null and "" as empty, and such ids skip the
        // inventory lookup.
        if (!StringUtils.isEmpty(targetMailboxVid)) {
            final O365Item mb = InventoryUtils.get(gr, targetMailboxVid);
            // An unknown mailbox VID is returned as given rather than failing.
            if (Objects.nonNull(mb)) {
                targetMailboxVid = mb.getGuid();
            }
        }
        String targetLocationVid = request.getTargetLocationId();
        if (!StringUtils.isEmpty(targetLocationVid)) {
            final O365Item mb = InventoryUtils.get(gr, targetLocationVid);
            if (Objects.nonNull(mb)) {
                // If the location VID is not found in the inventory, nothing is appended and the
                // result is only the mailbox part.
                targetMailboxVid = targetMailboxVid + "/" + mb.getGuid();
            }
        }
        return targetMailboxVid;
    }

    @Override
    protected BasicEvent prepareStartedEvent(Office365RecoveryRequest recoveryRequest, Office365SessionContext sessionContext, String operationUuid, SessionRequestDto sessionRequestDto) {
        // The started event carries a new, empty AgentSessionRequestDto together with the session
        // UUID, the request and the backup name.
        return new Office365RecoveryStartedEvent(sessionContext.getUuid(), operationUuid, sessionRequestDto, new AgentSessionRequestDto(), recoveryRequest, getBackupObjectName(sessionContext));
    }

    @Override
    protected BasicEvent prepareProgressEvent(String operationUuid, long totalFound, Office365SessionContext sessionContext) {
        // The backup name is looked up in the inventory again for every progress event.
        return new Office365RecoveryProgressEvent(operationUuid, totalFound, getBackupObjectName(sessionContext));
    }

    @Override
    protected BasicEvent prepareCompleteEvent(Office365SessionContext sessionContext, String operationUuid, FlrConstants.OPERATION_STATUS operationStatus, String operationReason) {
        return new Office365RecoveryCompleteEvent(operationUuid, operationStatus, operationReason, getBackupObjectName(sessionContext));
    }

    /**
     * Resolves the display name of the session's backup target through its VID, with two localized
     * fallbacks: one when no item is found and one when its name is blank.
     */
    private String getBackupObjectName(Office365SessionContext context) {
        final BackupObject targetItem = InventoryUtils.get(gr, InventoryTypeService.toVid(context.getTargetType(), context.getTargetId()));
        String backupObjectName = Objects.nonNull(targetItem) ? targetItem.getName() : Lang.get("services.rts.office365.no.backup");
        // An item found in the inventory must have a non-null name because it is trimmed here.
        // Whitespace-only names, like empty ones, get the empty-backup label.
        if (backupObjectName.trim().isEmpty()) {
            backupObjectName = Lang.get("services.rts.office365.empty.backup");
        }
        return backupObjectName;
    }
}
