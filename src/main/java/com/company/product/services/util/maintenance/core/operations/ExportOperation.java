/*
 * Builds a zip export from every ProductMigrationAware bean and tracks it through a single
 * ExportState guarded by LOCK. createExportBundle checks the state, marks it RUNNING, and then
 * runs doExport in the caller's thread or as a queued task. doExport collects all module data
 * first, then writes the metadata entry and each module's data into a temp-folder zip, mails it if
 * asked, and sets SUCCEEDED or FAILED. Progress reaches the request's listener as 20 after
 * collection, up to 90 while writing, and 100 at the end.
 */
package com.company.product.services.util.maintenance.core.operations;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.services.util.maintenance.core.call.CreateExportBundleRequest;
import com.company.product.services.util.maintenance.core.call.EstimateExportBundleResponse;
import com.company.product.services.util.maintenance.core.events.BundleExportFinishedEvent;
import com.company.product.services.util.maintenance.core.interfaces.MigrationCallState;
import com.company.product.services.util.maintenance.core.interfaces.ProductMigrationAware;
import com.company.product.services.util.maintenance.core.model.ExportBundleMetadata;
import com.company.product.services.util.maintenance.core.model.ExportState;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Makes the export bundle: a zip with a metadata file and one folder per module that takes part
 * in product migration. One bundle exists at a time; it stays until it is dismissed.
 */
@Component
public class ExportOperation extends AbstractMigrationOperation {

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private ConfigurationInfoService configurationInfoService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private EmailService emailService;

    @Autowired
    private ExternalDatabaseService externalDatabaseService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Guards state, which the code shown replaces with a new object on each change instead of
     * altering it, so a caller holding an old one keeps a fixed snapshot.
     */
    private final Object LOCK = new Object();

    private ExportState state = new ExportState().setState(ExportState.STATE.ABSENT);

    public ExportState getExportState() {
        // Reading under the lock makes the latest state written by the export thread visible here.
        synchronized (LOCK) {
            return state;
        }
    }

    public EstimateExportBundleResponse estimateExportBundle() throws MaintenanceServiceException {
        try {
            // BigInteger keeps the sum of the module estimates from overflowing.
            BigInteger size = BigInteger.ZERO;
            for (ProductMigrationAware module : getModules()) {
                size = size.add(module.estimateSize());
            }
            return new EstimateExportBundleResponse().setSize(size);
        } catch (Throwable t) {
            throw new MaintenanceServiceException(t);
        }
    }

    /**
     * Starts a bundle. The bundle file is returned when the export is not asynchronous.
     */
    public File createExportBundle(CreateExportBundleRequest request) throws MaintenanceServiceException {
        synchronized (LOCK) {
            // The check and the switch to RUNNING share one synchronized block, so two concurrent
            // calls cannot both start an export.
            if (state.getState() == ExportState.STATE.RUNNING) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.export.running"));
            }
            // Any previous bundle file is removed before the new run starts.
            deleteBundleFile();
            state = new ExportState().setState(ExportState.STATE.RUNNING);
        }
        if (request.isAsync()) {
            // Returns null at once; the outcome then shows only in the state and in the finished
            // event.
            taskExecutorService.queue(Lang.get("services.maintenance.export.task.name"), BasicAccountInfo.create(), factory -> doExport(request));
            return null;
        }
        // doExport catches every Throwable, so a failure shows up here only as a FAILED state.
        doExport(request);
        synchronized (LOCK) {
            if (state.getState() != ExportState.STATE.SUCCEEDED) {
                // The reason is the description recorded in doExport's catch.
                throw new MaintenanceServiceException(state.getFailureReason());
            }
            return state.getExportBundle();
        }
    }

    public void deleteExportBundle() throws MaintenanceServiceException {
        synchronized (LOCK) {
            if (state.getState() == ExportState.STATE.RUNNING) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.export.running"));
            }
            deleteBundleFile();
            state = new ExportState().setState(ExportState.STATE.ABSENT);
        }
    }

    public File getExportBundle() throws MaintenanceServiceException {
        synchronized (LOCK) {
            // An ABSENT, RUNNING or FAILED state has no bundle to hand out.
            if (state.getState() != ExportState.STATE.SUCCEEDED || state.getExportBundle() == null) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.export.no.bundle"));
            }
            return state.getExportBundle();
        }
    }

    private void doExport(CreateExportBundleRequest request) {
        File bundle = null;
        try {
            List<ProductMigrationAware> modules = getModules();
            // The LinkedHashMap keeps the modules in name order, and all data is collected before
            // the zip is opened.
            Map<ProductMigrationAware, MigrationCallState> collected = new LinkedHashMap<>();
            for (ProductMigrationAware module : modules) {
                collected.put(module, module.collectExportData());
            }
            report(request, 20);

            // Named after the current time in milliseconds, inside the storage temp folder.
            bundle = new File(storageFolderService.getTempFolder(), "export-" + DatetimeUtils.getCurrentDatetime().getMillis() + ".zip");
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(bundle))) {
                // The metadata entry comes first in the zip, before any module's data.
                zos.putNextEntry(new ZipEntry(METADATA_FILE));
                zos.write(gson.toJson(createMetadata()).getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
                int done = 0;
                for (Map.Entry<ProductMigrationAware, MigrationCallState> entry : collected.entrySet()) {
                    entry.getKey().exportTo(zos, entry.getValue());
                    // done is raised before the integer arithmetic, so with three modules the
                    // reports are 20+70/3=43, 20+140/3=66 and 20+210/3=90.
                    report(request, 20 + 70 * ++done / Math.max(1, collected.size()));
                }
            }

            // The zip stream is already closed, so the attached file is complete; a mail failure
            // lands in the catch, and the bundle is deleted.
            if (request.getTarget() == CreateExportBundleRequest.TARGET.EMAIL) {
                List<MessageAttachmentInfo> attachments = new ArrayList<>();
                attachments.add(new MessageAttachmentInfo(bundle, bundle.getName(), false));
                emailService.sendEmail(SendEmailRequest.textEmail(Lang.get("services.maintenance.export.email.subject"),
                        Lang.get("services.maintenance.export.email.text")).setTo(request.getToEmail()).setAttachments(attachments));
            }

            synchronized (LOCK) {
                // SUCCEEDED is set only after both writing and mailing have worked.
                state = new ExportState().setState(ExportState.STATE.SUCCEEDED).setExportBundle(bundle);
            }
            report(request, 100);
            alerter.eventInfo(EventConstants.SOURCE.MAINTENANCE, finishedEvent("event.maintenance.export.done", bundle.getName()));
        } catch (Throwable t) {
            alerter.error(t);
            // bundle is still null if the failure came before the file was named, and
            // deleteQuietly accepts null.
            FileUtils.deleteQuietly(bundle);
            synchronized (LOCK) {
                // Leaving RUNNING here lets later create and delete calls go ahead.
                state = new ExportState().setState(ExportState.STATE.FAILED).setFailureReason(Utils.getDescription(t));
            }
            alerter.eventError(EventConstants.SOURCE.MAINTENANCE, finishedEvent("event.maintenance.export.failed", Utils.getDescription(t)));
        }
    }

    private ExportBundleMetadata createMetadata() {
        // A fresh settings instance is made on each call to read "med" and "licenseUuid".
        UserdataSettingsServiceImpl userdata = new UserdataSettingsServiceImpl();
        return new ExportBundleMetadata()
                .setUuid(UUID.randomUUID().toString())
                .setCreated(DatetimeUtils.getCurrentDatetime())
                .setFormatVersion(EXPORT_BUNDLE_FORMAT_VERSION)
                .setDeploymentUuid(configurationInfoService.getProductInstallationUuid())
                .setMtEnabled(MultitenancyInfoService.isMultitenancyModeEnabled())
                .setCurrentTenant(MultitenancyInfoService.getTenantIdentifier())
                .setTenantsPresent(new ArrayList<>(multitenancyInfoService.getTenantsWithMaster().keySet()))
                .setProductVersion(VersionService.getProductVersion())
                .setMed(userdata.getLongValue("med"))
                .setLicenseUuid(userdata.getValue("licenseUuid"))
                .setDatabaseType(externalDatabaseService.getCurrentDatabaseSettings().getType().name());
    }

    private static BundleExportFinishedEvent finishedEvent(String key, String argument) {
        BundleExportFinishedEvent event = new BundleExportFinishedEvent();
        // The key gets ".title" and ".text" suffixes, for example
        // "event.maintenance.export.done.title", and the argument goes to the description.
        event.setL7Title(key + ".title");
        event.setL7Description(key + ".text", argument);
        return event;
    }

    private List<ProductMigrationAware> getModules() {
        // Every ProductMigrationAware bean in the context takes part, and sorting by module name
        // gives the same order on each run.
        List<ProductMigrationAware> modules = new ArrayList<>(applicationContext.getBeansOfType(ProductMigrationAware.class).values());
        modules.sort((a, b) -> a.getModuleName().compareTo(b.getModuleName()));
        return modules;
    }

    private void deleteBundleFile() {
        // Every caller shown holds LOCK, since state is read here.
        if (state.getExportBundle() != null) {
            FileUtils.deleteQuietly(state.getExportBundle());
        }
    }

    private static void report(CreateExportBundleRequest request, int progress) {
        // A request without a listener gets no progress reports.
        if (request.getProgressListener() != null) {
            request.getProgressListener().report(progress);
        }
    }
}
