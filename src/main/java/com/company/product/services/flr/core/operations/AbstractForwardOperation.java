/*
 * Forwards items by email. run either does the work at once or queues it on the task executor.
 * doForward downloads into a temp file under the same operation rules as a download, then sends
 * the message with the file attached. The session lock guards the active check, the path
 * conversion and the registration of the operation, while the download and the email run outside
 * it. Started and completed events mirror those of a download, and closeIfPending ends every
 * forward.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.OlrUtils;
import com.company.product.services.flr.core.call.ItemForwardRequest;
import com.company.product.services.flr.core.events.RecoveryForwardCompletedEvent;
import com.company.product.services.flr.core.events.RecoveryForwardStartedEvent;
import com.company.product.services.flr.core.events.dto.ForwardRequestDto;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Sends items of a session by email: they are downloaded into a temporary file, which is attached
 * to the message and deleted once it is sent. Runs as a download operation of the session.
 *
 * @param <D> the download request the session takes
 */
public abstract class AbstractForwardOperation<T extends AbstractSessionContext<T, S>, S extends Session, D extends DownloadRequest>
        extends AbstractItemRecoveryOperation<T, S> implements DownloadableOperation<T, S>, CloseableItemRecoveryOperation<T, S> {

    /**
     * Sends the message that carries the downloaded file.
     */
    @Autowired
    private EmailService emailService;

    @Override
    public List<? extends OlrDownloadRequest.DownloadOption> convertOptions(FlrConstants.APP_TYPE appType, Map<String, String> options) {
        return itemRecoveryResolverService.convertOptions(appType, options);
    }

    /**
     * An asynchronous request returns at once and reports the outcome to its completion handling.
     */
    public void run(ItemForwardRequest request) throws ItemRecoveryServiceException {
        // Looked up on the caller's thread, so a missing session fails at once even for an
        // asynchronous request.
        T sessionContext = retrieveContext(request.getSessionUuid());
        if (request.isAsync()) {
            // Nobody waits on the queued task, so it reports only through the request's success
            // and failure. The caller's account info is handed to the executor.
            taskExecutorService.queue(Lang.get("services.flr.forward.task"), BasicAccountInfo.create(), factory -> {
                try {
                    doForward(sessionContext, request);
                    request.success();
                } catch (Throwable t) {
                    request.failure(t);
                }
            });
        } else {
            doForward(sessionContext, request);
        }
    }

    private void doForward(T sessionContext, ItemForwardRequest request) throws ItemRecoveryServiceException {
        // Captured on the thread that does the forward, for closeIfPending at the end.
        BasicAccountInfo accountInfo = BasicAccountInfo.create();
        ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
        File file = null;
        try {
            file = File.createTempFile("forward", ".tmp");
            try (OutputStream stream = new FileOutputStream(file)) {
                OlrSessionInfo olrSessionInfo;
                DownloadRequest downloadRequest;
                synchronized (sessionContext.getLOCK()) {
                    assertActive(sessionContext);
                    alerter.l7info("services.flr.before.forward", sessionContext.getUuid(), request.getTo(), request.getPaths());
                    // Paths must not be null. Only the first path picks the application item
                    // session, and an empty list gives none.
                    olrSessionInfo = request.getPaths().isEmpty() ? null : sessionContext.getOlrSessionInfo(request.getPaths().get(0));
                    // When the application item session does the download and is known, absolute
                    // paths are made relative to its root; otherwise they are sent as given.
                    String[] paths = isOlrDownloading(sessionContext, olrSessionInfo) && olrSessionInfo != null
                            ? OlrUtils.olrAbsoluteToRelative(olrSessionInfo.getPath(), request.getPaths())
                            : request.getPaths().toArray(new String[0]);
                    // The request is built as for a download, but the operation is not recorded as
                    // the session's last download.
                    downloadRequest = newDownloadRequest(sessionContext, stream, paths, olrSessionInfo, () -> operation.setStarted(),
                            request.isPack() ? DownloadRequest.OUTPUT_TYPE.ZIP : null,
                            Lang.get("services.flr.download.comment", getTargetObjectName(sessionContext)),
                            DtoHelperService.convertTo(OlrDownloadRequest.ENCODING.class, request.getEncoding()),
                            request.getOptions());
                    operation.setRequest(downloadRequest).setStarted();
                    sessionContext.getOperations().put(operation.getId(), operation);
                }
                notifyOnStart(operation.getId(), sessionContext, request);
                doDownload(sessionContext, olrSessionInfo, downloadRequest);
            }
            // The stream is closed by this point, so the file is complete. A stopped download
            // sends no email and leaves the file to the finally block.
            if (!operation.getRequest().isStop()) {
                SendEmailRequest emailRequest = SendEmailRequest.textEmail(request.getSubject(), request.getBody())
                        .setTo(request.getTo()).setCc(request.getCc())
                        .setAttachments(Collections.singletonList(new MessageAttachmentInfo(file, request.getResultingFilename(), true)));
                // Clearing the reference keeps the finally block from deleting the file, which now
                // goes with the attachment.
                file = null;
                emailService.sendEmail(emailRequest);
            }
            // A stopped forward still ends as succeeded and is reported as STOPPED.
            synchronized (sessionContext.getLOCK()) {
                operation.setSucceeded();
            }
            notifyOnCompletion(operation.getId(), operation.getRequest().isStop() ? FlrConstants.OPERATION_STATUS.STOPPED
                    : FlrConstants.OPERATION_STATUS.COMPLETED, sessionContext, null);
        } catch (Throwable t) {
            // Any failure, including a failed send, marks the operation failed and raises the
            // failed event before the error is wrapped.
            synchronized (sessionContext.getLOCK()) {
                operation.setFailed().setReason(Utils.getDescription(t));
            }
            notifyOnCompletion(operation.getId(), FlrConstants.OPERATION_STATUS.FAILED, sessionContext, operation.getReason());
            alerter.l7warn("services.flr.exception", sessionContext.getUuid(), operation.getReason());
            throw new ItemRecoveryServiceException(t);
        } finally {
            // The temp file is deleted here after a failure or a stop, and left alone once it has
            // been handed to the email.
            if (file != null) {
                file.delete();
            }
            // Runs whatever the outcome, so a close asked for during the forward is carried out.
            closeIfPending(sessionContext, accountInfo);
        }
    }

    private void notifyOnStart(String operationUuid, T sessionContext, ItemForwardRequest request) {
        try {
            // The initiator is always USER. The event records the user's original paths, not the
            // converted ones the download used.
            alerter.eventInfo(EventConstants.SOURCE.FLR, new RecoveryForwardStartedEvent(sessionContext.getUuid(), operationUuid,
                    toSessionRequestDto(sessionContext),
                    new ForwardRequestDto().setTo(request.getTo()).setCc(request.getCc()).setSubject(request.getSubject())
                            .setBody(request.getBody()).setNames(request.getNames()).setPaths(request.getOriginPaths())
                            .setPack(request.isPack()).setEncoding(request.getEncoding()).setOptions(request.getOptions())
                            .setPathObjects(request.getPathObjects()),
                    AbstractRequest.INITIATOR.USER, getRecoveryTypeName(sessionContext), getTargetObjectName(sessionContext)));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void notifyOnCompletion(String operationUuid, FlrConstants.OPERATION_STATUS status, T sessionContext, String reason) {
        try {
            // Severity is ERROR only for FAILED; STOPPED and COMPLETED are reported as INFO.
            alerter.event(status == FlrConstants.OPERATION_STATUS.FAILED ? PlatformEventConstants.SEVERITY.ERROR
                            : PlatformEventConstants.SEVERITY.INFO, EventConstants.SOURCE.FLR,
                    new RecoveryForwardCompletedEvent(operationUuid, status, reason, getRecoveryTypeName(sessionContext),
                            getTargetObjectName(sessionContext)));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
