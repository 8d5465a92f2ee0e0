/*
 * Exposes Exchange item recovery as a remoting API, with every method guarded by the
 * PERMISSION_RUN_OLR_MS_EXCHANGE permission. Methods check their string arguments, then delegate
 * to ExchangeService or RtsItemRecoveryService, which hold the session contexts found by sid.
 * Argument checks sit outside the try blocks, so their errors reach the caller as thrown, while
 * failures in delegated work are wrapped in ExchangeRecoveryException. getExtendedInfoResult,
 * getOperationStatus and remove take a sid and an operation id and work on operations stored in
 * that session. download and clearTempRecoveringData have no wrapping at all.
 */
package com.company.product.services.rts.exchange.facade;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.exchange.model.Calendar;
import com.company.product.api.plugin.features.olr.exchange.model.Contact;
import com.company.product.api.plugin.features.olr.exchange.model.Email;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.ExchangeRecoveryRequest;
import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;
import com.company.product.api.services.recovery.dto.OlrGetExtendedInfoResultDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.mssql.FolderDto;
import com.company.product.api.services.recovery.exchange.ExchangeRecoveryException;
import com.company.product.api.services.recovery.exchange.ExchangeRecoveryManagement;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.facade.ItemDtoFactory;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.exchange.core.ExchangeService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(ExchangeRecoveryManagement.class)
public class ExchangeRecoveryFacade implements ExchangeRecoveryManagement {

    @Autowired
    private ItemDtoFactory itemDtoFactory;
    @Autowired
    private ExchangeService exchangeService;
    @Autowired
    private RtsItemRecoveryService rtsItemRecoveryService;


    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OLR_MS_EXCHANGE")
    public String recover(final ExchangeRecoveryRequest request) throws ExchangeRecoveryException {
        try {
            // Any Throwable, including unchecked ones, is wrapped, so remote callers see only
            // ExchangeRecoveryException.
            return exchangeService.recover(request);
        } catch (Throwable t) {
            throw new ExchangeRecoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OLR_MS_EXCHANGE")
    public void clearTempRecoveringData(final String sid) {
        ValidationUtils.assertNotEmpty(sid, "common.error.empty.value", "sid");
        // No try block here, so service failures propagate unwrapped.
        exchangeService.clearTempRecoveringData(sid);
    }

    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OLR_MS_EXCHANGE")
    public List<FolderDto> list(final String sid, final String database) throws ExchangeRecoveryException {
        ValidationUtils.assertNotEmpty(sid, "common.error.empty.value", "sid");

        try {
            // The session must hold an AgentSessionContext; any other context type fails the cast,
            // and that error is wrapped below.
            AgentSessionContext context = (AgentSessionContext) rtsItemRecoveryService.getSessionContext(sid);
            List<Folder> folders;
            // A null or empty database lists the databases; a named one lists the target mailboxes
            // in it. Both results are Folders and are reduced to uuid and name only.
            if (StringUtils.isEmpty(database)) {
                folders = rtsItemRecoveryService.listDatabases(context, null, Folder.class);
            } else {
                folders = exchangeService.getTargetMailboxes(context, database);
            }
            return folders
                    .stream()
                    .map(n -> {
                        FolderDto dto = new FolderDto();
                        dto.setUuid(n.getUuid());
                        dto.setName(n.getName());
                        return dto;
                    })
                    .collect(Collectors.toList());
        } catch (Throwable t) {
            throw new ExchangeRecoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OLR_MS_EXCHANGE")
    public String getExtendedInfo(final String sid, final String path) throws ExchangeRecoveryException {
        ValidationUtils.assertNotEmpty(sid, "common.error.empty.value", "sid");
        ValidationUtils.assertNotEmpty(path, "common.error.empty.value", "path");

        try {
            FilesystemObjectNameResolver resolver = rtsItemRecoveryService.getNameResolver(sid);
            // The path is converted with the resolver using false, unlike the true used when
            // building recovery start events.
            String resolvedPath = RtsUtils.convertPath(path, resolver, false);

            return exchangeService.getExtendedInfo(sid, resolvedPath);
        } catch (Throwable t) {
            throw new ExchangeRecoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OLR_MS_EXCHANGE")
    public OlrGetExtendedInfoResultDto getExtendedInfoResult(final String sid, final String operationId) throws ExchangeRecoveryException {
        ValidationUtils.assertNotEmpty(sid, "common.error.empty.value", "sid");
        ValidationUtils.assertNotEmpty(operationId, "common.error.empty.value", "operationId");

        try {
            // Here the session is cast to VirtualMountSessionContext. An unknown operationId gives
            // null from get, so getResult throws a NullPointerException that is wrapped below.
            VirtualMountSessionContext context = (VirtualMountSessionContext) rtsItemRecoveryService.getSessionContext(sid);
            Result result = context.getOperations().get(operationId).getResult();
            ApplicationItemExtendedInfo info;
            // A null result also fails this instanceof check and gets the wrong-type error.
            if (!(result instanceof FlrSessionListResult)) {
                throw new ExchangeRecoveryException(Lang.get("services.olr.wrong.operation.result.type"));
            }
            RestorableItem[] objects = ((FlrSessionListResult) result).getObjects();
            if (objects.length == 0) {
                throw new ExchangeRecoveryException(Lang.get("services.olr.empty.operation.result"));
            }
            // Only the first item is read. The exact-class checks mean a subclass of Email,
            // Contact or Calendar falls through to the wrong-path error.
            RestorableItem object = objects[0];
            if (object.getClass() == Email.class) {
                info = ((Email) object).getInfo();
            } else if (object.getClass() == Contact.class) {
                info = ((Contact) object).getInfo();
            } else if (object.getClass() == Calendar.class) {
                info = ((Calendar) object).getInfo();
            } else {
                throw new ExchangeRecoveryException(Lang.get("services.olr.wrong.path"));
            }
            OlrExtendedInfoDto infoDto = itemDtoFactory.createExtendedInfo(info);
            return new OlrGetExtendedInfoResultDto(infoDto);

        } catch (Throwable t) {
            // This also catches the ExchangeRecoveryExceptions thrown above, so they reach the
            // caller wrapped in a second ExchangeRecoveryException.
            throw new ExchangeRecoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OLR_MS_EXCHANGE")
    public OperationStatusDto getOperationStatus(final String sid, final String operationId) throws ExchangeRecoveryException {
        ValidationUtils.assertNotEmpty(sid, "common.error.empty.value", "sid");
        ValidationUtils.assertNotEmpty(operationId, "common.error.empty.value", "operationId");

        try {
            // RtsUtils builds the status from the operation found under this sid and operationId.
            return RtsUtils.getOperationState(rtsItemRecoveryService, sid, operationId);
        } catch (Throwable t) {
            throw new ExchangeRecoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OLR_MS_EXCHANGE")
    public void remove(final String sid, final String operationId) throws ExchangeRecoveryException {
        ValidationUtils.assertNotEmpty(sid, "common.error.empty.value", "sid");
        ValidationUtils.assertNotEmpty(operationId, "common.error.empty.value", "operationId");

        try {
            // Removal happens in the session's operation store; getOperationStatus and
            // getExtendedInfoResult read that same store.
            rtsItemRecoveryService.removeOperation(sid, operationId);
        } catch (Throwable t) {
            throw new ExchangeRecoveryException(t);
        }
    }

    @RemotingApiMethod(skipResponseWrite = true, killFile = true)
    @Secured("PERMISSION_RUN_OLR_MS_EXCHANGE")
    public File download(DownloadRequest downloadRequest) throws ItemRecoveryManagementException {
        // Exactly one path is allowed, because the range is 1 to 1; zero or two paths fail before
        // the service is called, and service errors are not wrapped.
        ValidationUtils.assertInRange(downloadRequest.getPaths(), 1, 1, "common.error.not.in.valid.range", "downloadRequest.paths");
        return exchangeService.download(downloadRequest);
    }

}
