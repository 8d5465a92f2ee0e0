/*
 * Handles NAS item recovery. It turns an incoming NAS recovery request into a session recovery
 * request. Password credentials come either from the stored credential record or from the request
 * itself. It also builds started, progress and complete events that name the backup object behind
 * the session. The session context's target type and id are resolved through the resolver to that
 * backup object. The object's name labels every event, and its repository's transporter host
 * shapes the failure reason text. Session closing is handed to the injected NAS close operation.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.NasRecoveryRequest;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.exportbackup.core.ExportBackupUtils;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.operations.AbstractRecoveryOperation;
import com.company.product.services.flr.core.operations.CloseableItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.rts.nas.core.operations.NasSessionCloseOperation;
import com.company.product.services.rts.nas.core.session.NasSessionContext;
import com.company.product.services.rts.rts.core.events.NasRecoveryCompleteEvent;
import com.company.product.services.rts.rts.core.events.NasRecoveryProgressEvent;
import com.company.product.services.rts.rts.core.events.NasRecoveryStartedEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NasRecoveryOperation extends
        AbstractRecoveryOperation<NasSessionContext, NasFlrSession, NasRecoveryRequest, SessionRecoveryRequest> implements
        CloseableItemRecoveryOperation<NasSessionContext, NasFlrSession>
{
    /**
     * Close operation handed out by getSessionCloseOperation.
     */
    @Autowired
    private NasSessionCloseOperation nasSessionCloseOperation;

    @Autowired
    protected GenericResolver gr;

    @Override
    public AbstractSessionCloseOperation getSessionCloseOperation() {
        return nasSessionCloseOperation;
    }

    /**
     * Only a credential of PASSWORD type yields a username and password. A null credential or any
     * other type leaves both null in the session request.
     */
    @Override
    protected SessionRecoveryRequest createSession(NasRecoveryRequest recoveryRequest) throws ItemRecoveryServiceException {
        try {
            CredentialDto credential = recoveryRequest.getCredential();
            boolean isCredential =
                    credential != null && credential.getType() == ApiConstants.CREDENTIAL_TYPE.PASSWORD;
            String username = null;
            String password = null;
            if (isCredential) {
                // A credential id means the request only references a stored credential, so the
                // stored record supplies the username and password instead of the request fields.
                if (credential.getId() != null) {
                    final Credential dbCredential = gr.get(Credential.class, credential.getId());
                    username = dbCredential.getUsername();
                    password = dbCredential.getPassword();
                } else {
                    username = credential.getUsername();
                    password = credential.getPassword();
                }
            }
            // The resulting filename is applied through the chained setter after construction, not
            // through the constructor.
            return new SessionRecoveryRequest(
                    recoveryRequest.getSessionUuid(),
                    DtoHelperService.convertTo(RecoveryType.class, recoveryRequest.getRecoveryType()),
                    null,
                    recoveryRequest.getSelectedPaths(),
                    null,
                    recoveryRequest.getPathToTheShare(),
                    username,
                    password,
                    null)
                    .setResultingFilename(recoveryRequest.getResultingFilename());

        } catch (Throwable t) {
            // Any Throwable, including errors, is wrapped, so callers only ever see
            // ItemRecoveryServiceException from session creation.
            throw new ItemRecoveryServiceException(t);
        }
    }

    @Override
    protected BasicEvent prepareStartedEvent(NasRecoveryRequest nasRecoveryRequest, NasSessionContext sessionContext, String operationUuid, SessionRequestDto sessionRequestDto) {
        return new NasRecoveryStartedEvent(
                sessionContext.getUuid(),
                operationUuid,
                sessionRequestDto,
                nasRecoveryRequest,
                getBackupObjectName(sessionContext));
    }

    @Override
    protected BasicEvent prepareProgressEvent(String operationUuid, long totalFound, NasSessionContext sessionContext) {
        return new NasRecoveryProgressEvent(
                operationUuid,
                totalFound,
                getBackupObjectName(sessionContext));
    }

    @Override
    protected BasicEvent prepareCompleteEvent(NasSessionContext sessionContext, String operationUuid, FlrConstants.OPERATION_STATUS operationStatus, String operationReason) {
        return new NasRecoveryCompleteEvent(
                operationUuid,
                operationStatus,
                operationReason,
                getBackupObjectName(sessionContext));
    }

    /**
     * Fallback order: a target that does not resolve gives the "no backup" text. A name that is
     * empty after trimming, such as "   ", gives the "empty backup" text. Otherwise the name is
     * used as is.
     */
    private String getBackupObjectName(final NasSessionContext sessionContext) {
        final BackupObject targetItem = (BackupObject) InventoryUtils
                .get(gr, InventoryTypeService.toVid(sessionContext.getTargetType(), Long.valueOf(sessionContext.getTargetId())));
        String backupObjectName = Objects.nonNull(targetItem) ?
                targetItem.getName() : Lang.get("services.rts.nas.no.backup");
        if (backupObjectName.trim().isEmpty()) {
            backupObjectName = Lang.get("services.rts.nas.empty.backup");
        }
        return backupObjectName;
    }

    /**
     * Without a resolvable backup object the reason is just the exception message. Otherwise the
     * text is built from the transporter host name, the recovery path and a location. A non-empty
     * username selects CIFS; a null or empty one selects NFS. For example, a request created from
     * a non-password credential carries a null username and is reported as NFS.
     */
    @Override
    protected String prepareRecoveryResponseReason(Throwable throwable, SessionRecoveryRequest sessionRecoveryRequest,
            NasSessionContext sessionContext) {
        final BackupObject bo = (BackupObject) InventoryUtils
                .get(gr, InventoryTypeService.toVid(sessionContext.getTargetType(), Long.valueOf(sessionContext.getTargetId())));
        if (bo == null) {
            return ExceptionUtils.getMessage(throwable);
        }
        // The repository goes through gr.reattach before its transporter host is read.
        final TransporterHost transporterHost = gr.reattach(bo.getRepository()).getTransporterHost();
        return ExportBackupUtils.getReasonTextByErrorCode(throwable,
                transporterHost.getName(),
                sessionRecoveryRequest.getPath(),
                sessionRecoveryRequest.getUsername() != null && !sessionRecoveryRequest.getUsername().isEmpty() ?
                        ExportBackupConstants.LOCATION.CIFS : ExportBackupConstants.LOCATION.NFS,
                transporterHost.isLinuxTransporter(),
                ExportBackupConstants.EXPORT_TYPE.FILE_EXPORT);
    }
}
