/*
 * Runs the import of an export bundle as a small state machine held in one ImportState field.
 * attachToImport sets PREPARED, startImport sets RUNNING and queues doImport on the task executor,
 * and the background task ends in SUCCEEDED or FAILED; dismissImport returns to ABSENT and deletes
 * the file. Every read and replacement of the state happens under LOCK, and the shown code always
 * swaps in a new ImportState instead of changing the current one. The import checks the zip's
 * format version, has every ProductMigrationAware bean validate the bundle, and then has each one
 * import from it.
 */
package com.company.product.services.util.maintenance.core.operations;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.services.util.maintenance.core.events.BundleImportFinishedEvent;
import com.company.product.services.util.maintenance.core.interfaces.ProductMigrationAware;
import com.company.product.services.util.maintenance.core.model.ExportBundleMetadata;
import com.company.product.services.util.maintenance.core.model.ImportState;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Imports an uploaded export bundle: every module that takes part in product migration checks
 * the bundle first, and only then each one writes its part. The import runs in the background.
 */
@Component
public class ImportOperation extends AbstractMigrationOperation {

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Held only while the state is read or swapped, never during the import itself.
     */
    private final Object LOCK = new Object();

    private ImportState state = new ImportState().setState(ImportState.STATE.ABSENT);

    /**
     * The returned object is never changed afterwards by this class, so callers get a consistent
     * snapshot.
     */
    public ImportState getImportState() {
        synchronized (LOCK) {
            return state;
        }
    }

    /**
     * Keeps the uploaded bundle for the import, replacing one uploaded before. The original name,
     * when known, names the kept file.
     */
    public void attachToImport(File bundle, String originalBundleName) {
        synchronized (LOCK) {
            // A bundle kept earlier is deleted unless it is the same file, so this operation keeps
            // at most one uploaded bundle.
            if (state.getExportBundle() != null && !state.getExportBundle().equals(bundle)) {
                FileUtils.deleteQuietly(state.getExportBundle());
            }
            File kept = bundle;
            // The rename is skipped when a file of that name already exists in the directory, or
            // when renameTo fails; the bundle then keeps the name it was uploaded under.
            if (originalBundleName != null && !originalBundleName.isEmpty()) {
                File renamed = new File(bundle.getParentFile(), originalBundleName);
                if (!renamed.exists() && bundle.renameTo(renamed)) {
                    kept = renamed;
                }
            }
            // Any earlier state, a finished or failed import included, is replaced, so the new
            // bundle can be started.
            state = new ImportState().setState(ImportState.STATE.PREPARED).setExportBundle(kept);
        }
    }

    public void startImport(boolean isMigration, boolean resetCustomState) throws MaintenanceServiceException {
        File bundle;
        synchronized (LOCK) {
            // Only a PREPARED bundle can start; a second call made while one is RUNNING fails
            // here, so only one import runs at a time.
            if (state.getState() != ImportState.STATE.PREPARED) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.import.no.bundle"));
            }
            bundle = state.getExportBundle();
            // RUNNING is set under the lock before the task is queued, so a concurrent start or
            // dismiss sees it at once.
            state = new ImportState().setState(ImportState.STATE.RUNNING).setExportBundle(bundle).setResetCustomState(resetCustomState);
        }
        try {
            // The task runs as the master system account; its body does not use the factory
            // argument.
            taskExecutorService.queue(Lang.get("services.maintenance.import.task.name"), BasicAccountInfo.createMasterSystem(),
                    factory -> doImport(bundle, resetCustomState));
        } catch (Throwable t) {
            // If queuing itself fails, the state becomes FAILED before the exception reaches the
            // caller, so it does not stay RUNNING.
            failed(bundle, resetCustomState, t);
            throw new MaintenanceServiceException(t);
        }
    }

    public void dismissImport() throws MaintenanceServiceException {
        synchronized (LOCK) {
            // While an import runs, its bundle is still open as a zip, so dismissing is refused.
            if (state.getState() == ImportState.STATE.RUNNING) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.import.running"));
            }
            if (state.getExportBundle() != null) {
                FileUtils.deleteQuietly(state.getExportBundle());
            }
            state = new ImportState().setState(ImportState.STATE.ABSENT);
        }
    }

    private void doImport(File bundle, boolean resetCustomState) {
        try (ZipFile zip = new ZipFile(bundle)) {
            ExportBundleMetadata metadata = readMetadata(zip);
            // Bundles written in a newer format than this code supports are refused, while equal
            // or older versions pass; for example, version 3 against a supported 2 fails.
            if (metadata.getFormatVersion() > EXPORT_BUNDLE_FORMAT_VERSION) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.import.unsupported.format", metadata.getFormatVersion()));
            }
            // Both passes use this one list, so validation and import see the same modules in the
            // same order.
            List<ProductMigrationAware> modules = new ArrayList<>(applicationContext.getBeansOfType(ProductMigrationAware.class).values());
            // Every module validates before any of them imports, so a bundle one module rejects is
            // not partly written by the others.
            for (ProductMigrationAware module : modules) {
                module.validate(zip, metadata);
            }
            for (ProductMigrationAware module : modules) {
                module.importFrom(zip, metadata);
            }
            // the listeners (cached settings, job states) catch up with the imported data before the import is done
            BundleImportFinishedEvent finished = new BundleImportFinishedEvent(metadata.getCreated(), resetCustomState);
            finished.setL7Title("event.maintenance.import.done.title");
            finished.setL7Description("event.maintenance.import.done.text", bundle.getName());
            alerter.eventInfo(EventConstants.SOURCE.MAINTENANCE, finished);
            synchronized (LOCK) {
                // SUCCEEDED is set only after every module has imported and the event has been
                // sent; the file stays until dismissImport deletes it.
                state = new ImportState().setState(ImportState.STATE.SUCCEEDED).setExportBundle(bundle).setResetCustomState(resetCustomState);
            }
        } catch (Throwable t) {
            // Every throwable, format and validation failures included, ends as FAILED with its
            // description; doImport itself never throws.
            failed(bundle, resetCustomState, t);
        }
    }

    private void failed(File bundle, boolean resetCustomState, Throwable t) {
        // The error is logged and also recorded as the failure reason, so getImportState can
        // report it.
        alerter.error(t);
        synchronized (LOCK) {
            state = new ImportState().setState(ImportState.STATE.FAILED).setExportBundle(bundle).setResetCustomState(resetCustomState)
                    .setFailureReason(Utils.getDescription(t));
        }
    }

    private static ExportBundleMetadata readMetadata(ZipFile zip) throws Exception {
        // A zip without the metadata entry is rejected before any module sees it.
        ZipEntry entry = zip.getEntry(METADATA_FILE);
        if (entry == null) {
            throw new MaintenanceServiceException(Lang.get("services.maintenance.import.no.metadata"));
        }
        try (InputStream in = zip.getInputStream(entry)) {
            // The entry is read whole as UTF-8 text and parsed from JSON into the metadata model.
            return gson.fromJson(IOUtils.toString(in, StandardCharsets.UTF_8), ExportBundleMetadata.class);
        }
    }
}
