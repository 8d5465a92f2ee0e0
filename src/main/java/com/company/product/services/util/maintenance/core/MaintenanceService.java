/*
 * Schedules recurring maintenance for the local master tenant and hands export, import and
 * password reset requests to dedicated operation beans. When a tenant is enabled, remote tenants
 * are skipped at once. At master startup a backup folder is registered. Each enable of the master
 * queues three silent hourly tasks: a database backup limited to a time window, a free-space check
 * that also runs immediately, and a memory check. Export and import state is held in the operation
 * beans, not in this class, so the delegating methods report whatever those beans currently hold.
 */
package com.company.product.services.util.maintenance.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.call.CreateExportBundleRequest;
import com.company.product.services.util.maintenance.core.call.EstimateExportBundleResponse;
import com.company.product.services.util.maintenance.core.model.ExportState;
import com.company.product.services.util.maintenance.core.model.ImportState;
import com.company.product.services.util.maintenance.core.operations.BackupDatabaseOperation;
import com.company.product.services.util.maintenance.core.operations.CheckApplicationHasEnoughFreeSpaceOperation;
import com.company.product.services.util.maintenance.core.operations.CheckApplicationHasEnoughMemoryOperation;
import com.company.product.services.util.maintenance.core.operations.ExportOperation;
import com.company.product.services.util.maintenance.core.operations.ForgetAllPasswordsOperation;
import com.company.product.services.util.maintenance.core.operations.ImportOperation;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.io.File;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * This handles maintenance activities
 */
@Service
public class MaintenanceService extends Throwable implements TenantLifecycleAware {

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private ExportOperation exportOperation;

    @Autowired
    private ImportOperation importOperation;

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private ForgetAllPasswordsOperation forgetAllPasswordsOperation;

    @Autowired
    private CheckApplicationHasEnoughMemoryOperation checkApplicationHasEnoughMemoryOperation;

    @Autowired
    private CheckApplicationHasEnoughFreeSpaceOperation checkApplicationHasEnoughFreeSpaceOperation;

    @Autowired
    private BackupDatabaseOperation backupDatabaseOperation;

    /**
     * Receives the MaintenanceServiceException thrown inside any of the three scheduled tasks, so
     * a failed run is reported instead of leaving the task closure.
     */
    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    private static final int MEMORY_CHECK_INIT_DELAY = 1;

    /**
     * Called on each tenant enable; only a non-remote master tenant gets any work here.
     */
    @Override
    public void tenantEnable(TenantLifecycleRequest tenantLifecycleRequest) throws Exception {
        // A remote tenant gets neither folder registration nor scheduled tasks.
        if (MultitenancyInfoService.isRemoteTenant(tenantLifecycleRequest.getTid())) {
            return;
        }

        // The folder is registered only when the master is enabled during startup; a later
        // re-enable of the master skips this and only queues the tasks.
        if (tenantLifecycleRequest.isMasterTenant() && tenantLifecycleRequest.isStartup()) {
            this.storageFolderService.register("backup-data", true, true);
        }

        if (tenantLifecycleRequest.isMasterTenant()) {
            // The localized name serves both as the schedule name and as the first argument to
            // queueUnique.
            final String backupDatabaseName = Lang.get("services.maintenance.database.task.name");
            // Every hour, one unit apart, restricted to the window between the backup start and
            // end constants; a fresh random UUID is created on each enable.
            final Schedule backupDatabaseSchedule = Schedule.createPeriodical(UUID.randomUUID(), backupDatabaseName, ScheduleConstants.EveryType.HOUR, 1, null).setStartTime(CommonConstants.DATABASE_BACKUP_TIME_START).setEndTime(CommonConstants.DATABASE_BACKUP_TIME_END).beSilent();
            // Only MaintenanceServiceException is caught here; any other exception from the backup
            // leaves the closure and reaches the task executor.
            this.taskExecutorService.queueUnique(backupDatabaseName, BasicAccountInfo.createMasterSystem(), backupDatabaseSchedule, (TaskClosure) context -> {
                try {
                    MaintenanceService.this.backupDatabaseOperation.run();
                } catch (MaintenanceServiceException e) {
                    alerter.error(e);
                }
            });

            final String checkFreeSpaceName = Lang.get("services.maintenance.check.free.space.task.name");
            // Unlike the other two schedules, runNow asks for a first check right away rather than
            // waiting for the first hour to pass.
            final Schedule checkFreeSpaceSchedule = Schedule.createPeriodical(UUID.randomUUID(), checkFreeSpaceName, ScheduleConstants.EveryType.HOUR, 1, null).runNow().beSilent();
            this.taskExecutorService.queueUnique(checkFreeSpaceName, BasicAccountInfo.createMasterSystem(), checkFreeSpaceSchedule, (TaskClosure) context -> {
                try {
                    checkApplicationHasEnoughFreeSpaceOperation.run();
                } catch (MaintenanceServiceException e) {
                    alerter.error(e);
                }
            });

            final String checkFreeMemoryName = Lang.get("services.maintenance.check.jvm.memory");
            // Hourly with no time window and no immediate run.
            final Schedule checkFreeMemorySchedule = Schedule.createPeriodical(UUID.randomUUID(), checkFreeMemoryName, ScheduleConstants.EveryType.HOUR, 1, null).beSilent();
            this.taskExecutorService.queueUnique(checkFreeMemoryName, BasicAccountInfo.createMasterSystem(), checkFreeMemorySchedule, (TaskClosure) context -> {
                try {
                    checkApplicationHasEnoughMemoryOperation.run();
                } catch (MaintenanceServiceException e) {
                    alerter.error(e);
                }
            });
        }
    }

    public ExportState getExportState() {
        return this.exportOperation.getExportState();
    }

    public EstimateExportBundleResponse estimateExportBundle() throws MaintenanceServiceException {
        return this.exportOperation.estimateExportBundle();
    }

    public File createExportBundle(CreateExportBundleRequest createExportBundleRequest) throws MaintenanceServiceException {
        return this.exportOperation.createExportBundle(createExportBundleRequest);
    }

    /**
     * Dismissing an export deletes the bundle held by the export operation.
     */
    public void dismissExport() throws MaintenanceServiceException {
        this.exportOperation.deleteExportBundle();
    }

    public File getExportBundle() throws MaintenanceServiceException {
        return this.exportOperation.getExportBundle();
    }

    public ImportState getImportState() {
        return this.importOperation.getImportState();
    }

    /**
     * startImport takes no file, so the bundle to import has to be supplied to the import
     * operation through this call first.
     */
    public void attachToImport(File bundle, String originalBundleName) {
        this.importOperation.attachToImport(bundle, originalBundleName);
    }

    public void startImport(boolean isMigration, boolean resetCustomState) throws MaintenanceServiceException {
        this.importOperation.startImport(isMigration, resetCustomState);
    }

    public void dismissImport() throws MaintenanceServiceException {
        this.importOperation.dismissImport();
    }

    public void forgetAllPasswords() throws MaintenanceServiceException {
        this.forgetAllPasswordsOperation.run();
    }
}
