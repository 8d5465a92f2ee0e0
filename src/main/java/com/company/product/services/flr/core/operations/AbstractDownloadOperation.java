/*
 * Runs one download of session items as a recorded operation. Under the session lock it checks
 * that the session is active, picks the application item session from the first path, builds the
 * session's download request and registers the operation as the session's last download. The
 * download itself runs outside the lock, and an event is raised when it starts and when it ends.
 * Whatever the outcome, closeIfPending runs last, with account info captured before the download.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.ItemDownloadRequest;
import com.company.product.services.flr.core.events.RecoveryDownloadCompletedEvent;
import com.company.product.services.flr.core.events.RecoveryDownloadStartedEvent;
import com.company.product.services.flr.core.events.dto.DownloadRequestDto;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.Utils;

import java.util.List;
import java.util.Map;

/**
 * Downloads items of a session into the request's stream, as a download operation of the session
 * that keeps the session open while it runs. A close asked for meanwhile is carried out after it.
 *
 * @param <D> the download request the session takes
 */
public abstract class AbstractDownloadOperation<T extends AbstractSessionContext<T, S>, S extends Session, D extends DownloadRequest>
        extends AbstractItemRecoveryOperation<T, S> implements DownloadableOperation<T, S>, CloseableItemRecoveryOperation<T, S> {

    /**
     * The paths the session downloads, made from the paths the user selected.
     */
    protected abstract String[] getDownloadPaths(T sessionContext, OlrSessionInfo olrSessionInfo, List<String> paths)
            throws ItemRecoveryServiceException;

    /**
     * Maps the request's option strings to download options for the application type through the
     * resolver service.
     */
    @Override
    public List<? extends OlrDownloadRequest.DownloadOption> convertOptions(FlrConstants.APP_TYPE appType, Map<String, String> options) {
        return itemRecoveryResolverService.convertOptions(appType, options);
    }

    /**
     * Returns when the download has ended; a stopped download ends without an error.
     */
    public void run(ItemDownloadRequest request) throws ItemRecoveryServiceException {
        // Retrieved before the try, so a missing session throws without recording an operation or
        // calling closeIfPending.
        T sessionContext = retrieveContext(request.getUuid());
        // Captured on the calling thread before the download and handed to closeIfPending in the
        // finally block.
        BasicAccountInfo accountInfo = BasicAccountInfo.create();
        ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
        try {
            OlrSessionInfo olrSessionInfo;
            DownloadRequest downloadRequest;
            synchronized (sessionContext.getLOCK()) {
                assertActive(sessionContext);
                alerter.l7info("services.flr.before.download", sessionContext.getUuid(), request.toString());
                // Only the first path picks the application item session, so all paths of one
                // request are taken as belonging to it. Null or empty paths give none.
                olrSessionInfo = request.getPaths() == null || request.getPaths().isEmpty() ? null
                        : sessionContext.getOlrSessionInfo(request.getPaths().get(0));
                // The lambda goes into the new request as a callback that sets the operation
                // started. ZIP output is asked for only when packing; otherwise the output type is
                // null.
                downloadRequest = newDownloadRequest(sessionContext, request.getStream(),
                        getDownloadPaths(sessionContext, olrSessionInfo, request.getPaths()), olrSessionInfo,
                        () -> operation.setStarted(),
                        request.isPack() ? DownloadRequest.OUTPUT_TYPE.ZIP : null,
                        Lang.get("services.flr.download.comment", getTargetObjectName(sessionContext)),
                        DtoHelperService.convertTo(OlrDownloadRequest.ENCODING.class, request.getEncoding()),
                        request.getOptions());
                operation.setRequest(downloadRequest).setStarted();
                sessionContext.getOperations().put(operation.getId(), operation);
                // Recording the operation as the last download lets getState report its id.
                sessionContext.setLastDownloadOperationId(operation.getId());
            }
            // The started event is raised outside the lock. Its failures are only reported and
            // never stop the download.
            notifyOnStart(operation.getId(), sessionContext, request);
            doDownload(sessionContext, olrSessionInfo, downloadRequest);
            synchronized (sessionContext.getLOCK()) {
                operation.setSucceeded();
            }
            // A download that the stop flag ended still counts as succeeded, with STOPPED in the
            // event instead of COMPLETED.
            notifyOnCompletion(operation.getId(), downloadRequest.isStop() ? FlrConstants.OPERATION_STATUS.STOPPED
                    : FlrConstants.OPERATION_STATUS.COMPLETED, sessionContext, null);
            alerter.l7info("services.flr.download.done", sessionContext.getUuid(), operation.getId());
        } catch (Throwable t) {
            // The operation is marked failed under the lock, then the failed event and a warning
            // are raised, and the error is rethrown wrapped.
            synchronized (sessionContext.getLOCK()) {
                operation.setFailed().setReason(Utils.getDescription(t));
            }
            notifyOnCompletion(operation.getId(), FlrConstants.OPERATION_STATUS.FAILED, sessionContext, operation.getReason());
            alerter.l7warn("services.flr.exception", sessionContext.getUuid(), operation.getReason());
            throw new ItemRecoveryServiceException(t);
        } finally {
            // Runs after both success and failure, so a close asked for during the download is
            // carried out.
            closeIfPending(sessionContext, accountInfo);
        }
    }

    /**
     * Event failures are caught and reported, so they never change the download's outcome.
     */
    private void notifyOnStart(String operationUuid, T sessionContext, ItemDownloadRequest request) {
        try {
            alerter.eventInfo(EventConstants.SOURCE.FLR, new RecoveryDownloadStartedEvent(sessionContext.getUuid(), operationUuid,
                    request.getHostname(), toSessionRequestDto(sessionContext),
                    new DownloadRequestDto().setPaths(request.getOriginPaths()).setPack(request.isPack())
                            .setEncoding(request.getEncoding()).setOptions(request.getOptions())
                            .setPathObjects(request.getPathObjects()),
                    getRecoveryTypeName(sessionContext), getTargetObjectName(sessionContext)));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void notifyOnCompletion(String operationUuid, FlrConstants.OPERATION_STATUS status, T sessionContext, String reason) {
        try {
            // Severity is ERROR only for FAILED; STOPPED and COMPLETED are reported as INFO.
            alerter.event(status == FlrConstants.OPERATION_STATUS.FAILED ? PlatformEventConstants.SEVERITY.ERROR
                            : PlatformEventConstants.SEVERITY.INFO, EventConstants.SOURCE.FLR,
                    new RecoveryDownloadCompletedEvent(operationUuid, status, reason, getRecoveryTypeName(sessionContext),
                            getTargetObjectName(sessionContext)));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
