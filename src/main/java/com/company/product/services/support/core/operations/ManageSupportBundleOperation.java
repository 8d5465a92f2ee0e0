/*
 * Creates, removes, cancels and dismisses support bundles for callers, wrapping every failure in
 * SupportServiceException. Creation here only saves a QUEUED bundle record built from the request.
 * Removal takes an exclusive DELETE lock, deletes the record and then the bundle's file in the
 * support-data folder. Cancellation checks whether an operation is registered under the bundle's
 * vid to choose between stopping it and resetting or deleting the bundle, then aborts call-home
 * sending for that vid.
 */
package com.company.product.services.support.core.operations;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.home.server.CallHomeDialogService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.core.SupportServiceException;
import com.company.product.services.support.core.call.CreateSupportBundleRequest;
import com.company.product.services.support.core.call.RemoveSupportBundleRequest;
import com.company.product.services.util.identity.IdentityService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.utils.DatetimeUtils;

import java.io.File;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ManageSupportBundleOperation extends AbstractSupportBundleOperation {

    @Autowired
    private IdentityService identityService;

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private CallHomeDialogService callHomeDialogService;

    public SupportBundle create(CreateSupportBundleRequest request) throws SupportServiceException {
        try {
            SupportBundle lastSb = supportBundleService.getLastSupportBundle();
            // Only the most recent bundle is checked: if it is queued, running, sending or
            // cancelling, a new one is refused. A null last bundle, or one in any other state,
            // lets creation go ahead.
            if (lastSb != null && (SupportBundle.STATE.QUEUED.equals(lastSb.getState()) || SupportBundle.STATE.RUNNING.equals(lastSb.getState())
                    || SupportBundle.STATE.SENDING.equals(lastSb.getState()) || SupportBundle.STATE.CANCELLING.equals(lastSb.getState()))) {
                throw new SupportServiceException(Lang.get("services.support.bundle.cannot.create"));
            }

            DateTime now = DatetimeUtils.getCurrentDatetime();
            // StringUtils.isEmpty treats null and empty text the same, so both email fields are
            // stored as null rather than as an empty string.
            String backEmail = StringUtils.isEmpty(request.getBackEmail()) ? null : request.getBackEmail();
            String targetEmail = StringUtils.isEmpty(request.getTargetEmail()) ? null : request.getTargetEmail();
            // The counter is advanced before the save, so an identifier is consumed even if
            // building or saving the bundle then fails; it is used only in the default name.
            long identifier = identityService.getNextAndIncrease(ResourceConstants.TYPE.SUPPORT_BUNDLE);
            SupportBundle sb = new SupportBundle()
                    .setState(SupportBundle.STATE.QUEUED)
                    .setName(Lang.get("services.support.bundle.default.name", identifier))
                    .setAdded(now)
                    .setBackEmail(backEmail)
                    .setTargetEmail(targetEmail)
                    .setDescription(request.getDescription() == null || request.getDescription().isEmpty()
                            ? Lang.get("services.support.bundle.default.description")
                            : request.getDescription())
                    .setApiClientInfo(request.getApiClientInfo())
                    .setUuid(UUID.randomUUID().toString())
                    .setLogCollectionTarget(DtoHelperService.convertTo(SupportBundle.LOG_COLLECTION_TARGET.class, request.getLogCollectionTarget()))
                    .setDatabaseCollectionTarget(DtoHelperService.convertTo(SupportBundle.DATABASE_COLLECTION_TARGET.class, request.getDatabaseCollectionTarget()))
                    .setRepositoryMetadataCollectionTarget(DtoHelperService.convertTo(SupportBundle.REPOSITORY_METADATA_COLLECTION_TARGET.class, request.getRepositoryMetadataCollectionTarget()))
                    .setSystemInfoCollectionTarget(DtoHelperService.convertTo(SupportBundle.SYSTEM_INFO_COLLECTION_TARGET.class, request.getSystemInfoCollectionTarget()))
                    .setSubsystemCollectionTarget(DtoHelperService.convertTo(SupportBundle.SUBSYSTEM_COLLECTION_TARGET.class, request.getSubsystemCollectionTarget()))
                    .setTarget(request.getTarget())
                    .setDismissState(SupportBundle.DISMISS_STATE.NEW)
                    .setSent(false)
                    .setCollectSupportOption(request.getCollectSupportOption())
                    .setStartDate(request.getStartDate())
                    .setEndDate(request.getEndDate());
            gr.save(sb);
            return sb;
        } catch (Throwable t) {
            throw new SupportServiceException(t);
        }
    }

    public void remove(RemoveSupportBundleRequest request) throws SupportServiceException {
        LockResult lock = null;
        try {
            SupportBundle sb = request.getSupportBundle();
            // If this lock cannot be taken, lock stays null, which the catch block uses to tell a
            // lock failure from a later one.
            lock = lockExclusively(sb,
                    toLockOwner(Lang.get("services.support.lock.removal")),
                    LockingConstants.LOCK_REASON.DELETE);
            // The request's bundle is reattached before it is removed and flushed; its file name
            // is then read from the same object to find the file.
            sb = gr.reattach(sb);
            gr.removeAndFlush(sb);
            File targetDir = storageFolderService.getFolder("support-data");
            // The file is deleted only when getFolder returned a folder, the bundle has a file
            // name, and that path is an existing regular file; deleteQuietly does not throw on
            // failure.
            if (targetDir != null && sb.getFilename() != null) {
                File target = new File(targetDir, sb.getFilename());
                if (target.exists() && target.isFile()) {
                    FileUtils.deleteQuietly(target);
                }
            }
        } catch (Throwable t) {
            // Only a lock failure with skipOnLockFail set is swallowed; a LockServiceException
            // after the lock was taken, or any other error, is still wrapped and rethrown.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }
            throw new SupportServiceException(t);
        } finally {
            // Runs on every path, including the silent return, so unlock also receives null when
            // locking failed.
            lockService.unlock(lock);
        }
    }

    public void cancel(SupportBundle supportBundle) throws SupportServiceException {
        try {
            String vid = InventoryTypeService.toVid(supportBundle);
            // An operation registered under this vid, as registerOperation does, is stopped and
            // the bundle marked CANCELLING; with none, cancelSupportBundle resets the bundle to
            // READY or deletes it.
            Operation operation = operationService.getUnique(vid);
            if (operation != null) {
                alerter.l7info("services.support.cancel.creation1", vid);
                operation.stop();
                supportBundleService.updateState(supportBundle, SupportBundle.STATE.CANCELLING);
            } else {
                alerter.l7info("services.support.cancel.creation2", vid);
                cancelSupportBundle(supportBundle);
            }
            // Sending is aborted for the vid in both branches, whether or not an operation was
            // found.
            callHomeDialogService.abortSending(vid);
        } catch (Throwable t) {
            throw new SupportServiceException(t);
        }
    }

    public void dismiss(SupportBundle supportBundle) throws SupportServiceException {
        try {
            supportBundleService.updateDismissState(supportBundle, SupportBundle.DISMISS_STATE.DISMISSED);
        } catch (Throwable t) {
            throw new SupportServiceException(t);
        }
    }
}
