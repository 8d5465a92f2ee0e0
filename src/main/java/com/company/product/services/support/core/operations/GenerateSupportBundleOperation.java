/*
 * Builds a support bundle's zip file while holding an exclusive lock on the bundle, registered as
 * an operation that can be stopped. run marks the bundle RUNNING and clears its old errors. It
 * then writes bundle.txt, the chosen log files, system-info.txt and the attachment into one zip
 * stream. Requested parts that are not gathered here become bundle errors. A stop request deletes
 * the partial file and cancels the bundle. Any failure deletes the file, raises a failure event,
 * cancels the bundle and is rethrown, and the operation and the lock are released in every case.
 */
package com.company.product.services.support.core.operations;

import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.bundle.model.SupportBundleError;
import com.company.product.services.support.core.SupportServiceException;
import com.company.product.services.support.core.call.GenerateSupportBundleRequest;
import com.company.product.services.support.core.event.SupportBundleCreateFailedEvent;
import com.company.product.services.support.core.event.SupportBundleCreatedEvent;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Collects a support bundle into a zip file in the "support-data" folder: the logs (of the tenant
 * or of all tenants, limited to the bundle's dates), a description of this system and the attached
 * file. Parts that cannot be collected here are recorded as bundle errors.
 */
@Component
public class GenerateSupportBundleOperation extends AbstractSupportBundleOperation {

    /**
     * Supplies the "support-data" folder that the zip is written to; SendSupportBundleOperation
     * later resolves the stored filename in the same folder.
     */
    @Autowired
    private StorageFolderService storageFolderService;

    public void run(GenerateSupportBundleRequest request) throws SupportServiceException {
        SupportBundle sb = request.getSupportBundle();
        // Declared outside the try so that catch and finally can clean up after whichever step
        // failed; a null means that step was never reached.
        LockResult lock = null;
        Operation operation = null;
        File target = null;
        try {
            // Exclusive with reason CREATE, whereas sending takes only a shared lock on the same
            // bundle.
            lock = lockExclusively(sb, toLockOwner(Lang.get("services.support.lock.generate")), LockingConstants.LOCK_REASON.CREATE);
            operation = registerOperation(sb);
            supportBundleService.updateState(sb, SupportBundle.STATE.RUNNING);
            // Errors from an earlier run are cleared before collecting, and the new ones are added
            // at the end only when the run completes.
            supportBundleService.resetErrors(sb);

            // The name comes from the bundle's uuid, so each bundle has one fixed file and a rerun
            // overwrites the earlier zip.
            String filename = "support-bundle-" + sb.getUuid() + ".zip";
            target = new File(storageFolderService.getFolder("support-data"), filename);
            List<SupportBundleError> errors = new ArrayList<>();
            // try-with-resources closes the zip, which writes its central directory, before the
            // size is read below; reading the length inside the block would give a short size.
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(target))) {
                addDescription(zos, sb);
                // NONE skips logs. ALL_TENANTS takes the whole "logs" folder, and any other value
                // takes only "logs/<current tenant>".
                if (!SupportBundle.LOG_COLLECTION_TARGET.NONE.equals(sb.getLogCollectionTarget())) {
                    File logs = SupportBundle.LOG_COLLECTION_TARGET.ALL_TENANTS.equals(sb.getLogCollectionTarget())
                                ? new File("logs") : new File("logs", MultitenancyInfoService.getTenantIdentifier());
                    // The request's start and end dates limit the logs, not the bundle's own dates
                    // written into bundle.txt.
                    addFolder(zos, logs, "logs", request.getStartDate(), request.getEndDate(), operation);
                }
                if (!SupportBundle.SYSTEM_INFO_COLLECTION_TARGET.NONE.equals(sb.getSystemInfoCollectionTarget())) {
                    addSystemInfo(zos);
                }
                // This code never gathers the database, subsystem or repository metadata parts:
                // any target other than null or NONE only adds a "not collected" error of that
                // type.
                notCollected(errors, SupportBundleError.TYPE.DATABASE, sb.getDatabaseCollectionTarget());
                notCollected(errors, SupportBundleError.TYPE.SUBSYSTEM, sb.getSubsystemCollectionTarget());
                notCollected(errors, SupportBundleError.TYPE.REPOSITORY_METADATA, sb.getRepositoryMetadataCollectionTarget());
                if (request.getAttachment() != null) {
                    try {
                        // Entries go under "attachment/", using the request's attachment name when
                        // given, else the file's own name; for example a file x.log with no name
                        // becomes attachment/x.log.
                        add(zos, "attachment/" + (request.getAttachmentName() != null ? request.getAttachmentName() : request.getAttachment().getName()),
                                request.getAttachment());
                    } catch (IOException e) {
                        errors.add(new SupportBundleError().setType(SupportBundleError.TYPE.ATTACHMENT).setText(Utils.getDescription(e)));
                    }
                }
            }
            // addFolder returns early on a stop, so the zip may hold only part of the logs; it is
            // deleted instead of being recorded, and the finally block still unregisters and
            // unlocks.
            if (operation.isStopped()) {
                FileUtils.deleteQuietly(target);
                cancelSupportBundle(sb);
                return;
            }
            supportBundleService.addErrors(sb, errors);
            long size = target.length();
            // The stored size is taken from the closed file.
            supportBundleService.updateTargetFile(sb, filename, size);
            alerter.eventInfo(EventConstants.SOURCE.DEFAULT, new SupportBundleCreatedEvent(filename, size));
        } catch (Throwable t) {
            FileUtils.deleteQuietly(target);
            alerter.eventError(EventConstants.SOURCE.DEFAULT, new SupportBundleCreateFailedEvent(t));
            // Cancelling has its own try, so a failure here is only reported and the original
            // cause is the one wrapped and thrown.
            try {
                cancelSupportBundle(sb);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
            throw new SupportServiceException(t);
        } finally {
            // operation stays null when locking or registration failed, so there is nothing to
            // unregister.
            if (operation != null) {
                operationService.unregister(operation);
            }
            lockService.unlock(lock);
        }
    }

    /**
     * The targets are different enum types passed as Enum<?>, so each is compared by its name
     * "NONE"; a null target counts as not requested.
     */
    private static void notCollected(List<SupportBundleError> errors, SupportBundleError.TYPE type, Enum<?> collectionTarget) {
        if (collectionTarget != null && !"NONE".equals(collectionTarget.name())) {
            errors.add(new SupportBundleError().setType(type).setText(Lang.get("services.support.bundle.part.not.collected", type)));
        }
    }

    private static void addDescription(ZipOutputStream zos, SupportBundle sb) throws IOException {
        // One key=value line per field; a null field is written as the text "null" by string
        // concatenation.
        String text = "name=" + sb.getName() + "\ndescription=" + sb.getDescription() + "\nadded=" + sb.getAdded()
                      + "\nbackEmail=" + sb.getBackEmail() + "\nstart=" + sb.getStartDate() + "\nend=" + sb.getEndDate() + "\n";
        addText(zos, "bundle.txt", text);
    }

    private static void addSystemInfo(ZipOutputStream zos) throws IOException {
        Runtime rt = Runtime.getRuntime();
        // Memory values are bytes from Runtime at the moment of the run, and disk.free is the
        // usable space of the partition holding the working directory.
        String text = "product=" + VersionService.getProductVersion() + "\n"
                      + "os=" + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch") + "\n"
                      + "java=" + System.getProperty("java.vendor") + " " + System.getProperty("java.version") + "\n"
                      + "processors=" + rt.availableProcessors() + "\n"
                      + "memory.max=" + rt.maxMemory() + "\nmemory.total=" + rt.totalMemory() + "\nmemory.free=" + rt.freeMemory() + "\n"
                      + "disk.free=" + new File(".").getUsableSpace() + "\n";
        addText(zos, "system-info.txt", text);
    }

    /**
     * Writes the text as one UTF-8 entry; putNextEntry and closeEntry must pair so that the next
     * entry can start.
     */
    private static void addText(ZipOutputStream zos, String name, String text) throws IOException {
        zos.putNextEntry(new ZipEntry(name));
        zos.write(text.getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
    }

    private static void add(ZipOutputStream zos, String name, File file) throws IOException {
        zos.putNextEntry(new ZipEntry(name));
        // Streams the file into the current entry; Files.copy leaves the zip stream open for the
        // next entries.
        Files.copy(file.toPath(), zos);
        zos.closeEntry();
    }

    /**
     * Files changed within the dates (either may be missing), folders recursively.
     */
    private static void addFolder(ZipOutputStream zos, File folder, String prefix, DateTime start, DateTime end, Operation operation) throws IOException {
        // listFiles gives null when the folder is missing or not a directory, so a missing log
        // folder adds no files and no error.
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Checked before each entry. A stop ends this level, and each enclosing loop sees the
            // same stop at its next file, so the whole walk ends.
            if (operation.isStopped()) {
                return;
            }
            if (file.isDirectory()) {
                // Subfolders extend the entry path, e.g. with ALL_TENANTS the file logs/t1/app.log
                // becomes entry logs/t1/app.log.
                addFolder(zos, file, prefix + "/" + file.getName(), start, end, operation);
            } else if ((start == null || file.lastModified() >= start.getMillis()) && (end == null || file.lastModified() <= end.getMillis())) {
                add(zos, prefix + "/" + file.getName(), file);
            }
        }
    }
}
