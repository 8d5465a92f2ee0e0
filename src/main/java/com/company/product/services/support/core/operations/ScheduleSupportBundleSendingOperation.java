/*
 * Keeps a daily system task that generates support bundles automatically, driven by the
 * system.send.support.bundles settings. startScheduling reads the schedule setting, removes the
 * task when it is empty, and otherwise queues a daily schedule under one fixed UUID unless an
 * equal schedule is already registered. Each run rereads the settings, maps the tenant and
 * database flags to collection targets, and hands an async AUTO request to SupportService.create.
 * Errors in a run are only reported through the alerter, never thrown to the task executor.
 */
package com.company.product.services.support.core.operations;

import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.support.bundle.SupportBundleServiceException;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.core.SupportService;
import com.company.product.services.support.core.SupportServiceException;
import com.company.product.services.support.core.call.CreateSupportBundleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ScheduleSupportBundleSendingOperation {

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private SupportService supportService;

    /**
     * Fixed identifier used by every schedule this class creates, looks up or removes, so each
     * start replaces, compares against or removes the same task.
     */
    private static final String SCHEDULED_AUTO_SEND_SUPPORT_BUNDLES_UUID =
            "EFE80F2B39694299977E70E079A5510C";

    public void startScheduling() throws SupportBundleServiceException {
        try {
            String value = settingsService.getValue("system.send.support.bundles.schedule");
            BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
            String scheduleUuid = SCHEDULED_AUTO_SEND_SUPPORT_BUNDLES_UUID;
            String scheduleStr = value;
            final Schedule parsedSchedule;
            // An unset or empty schedule turns the feature off: any existing task is removed, a
            // warning is raised, and nothing is queued.
            if (scheduleStr == null || scheduleStr.isEmpty()) {
                Schedule existingSchedule = taskExecutorService.getTaskSchedule(scheduleUuid);
                if (existingSchedule != null) {
                    taskExecutorService.removeTask(scheduleUuid);
                }
                alerter.l7warn("services.support.cannot.parse.schedule");
                return;
            }
            // Only the start time, timezone, on value and interval are taken from the parsed
            // string; an interval left null becomes 1.
            parsedSchedule = ScheduleUtils.fromDailyScheduleString(scheduleStr);
            Schedule newSchedule = Schedule.createDaily(
                    scheduleUuid,
                    Lang.get("services.support.schedule.name"),
                    parsedSchedule.getStartTime(),
                    null,
                    parsedSchedule.resolveTimezone(),
                    parsedSchedule.getOn(),
                    null,
                    null,
                    parsedSchedule.getEvery() == null ? 1 : parsedSchedule.getEvery());
            alerter.l7info("services.support.schedule.information", newSchedule.toString());
            // When the rebuilt schedule equals the one already registered, nothing is re-queued,
            // which makes repeated calls harmless; a null existing schedule never equals it.
            Schedule existingSchedule = taskExecutorService.getTaskSchedule(scheduleUuid);
            if (newSchedule.equals(existingSchedule)) {
                alerter.l7info("services.support.same.schedule");
                return;
            }
            // The task closure ignores its argument and runs generateAutomaticSendSupportBundles,
            // which rereads every setting at run time instead of using the value read here.
            taskExecutorService.queueUnique(
                    newSchedule.getName(),
                    accountInfo,
                    newSchedule,
                    (TaskClosure) tc -> generateAutomaticSendSupportBundles());
        } catch (Throwable t) {
            throw new SupportBundleServiceException(t);
        }
    }

    /**
     * Rebuilds the schedule from the current setting; the equality check in startScheduling avoids
     * re-queueing when nothing changed.
     */
    public void updateScheduling() throws SupportBundleServiceException {
        startScheduling();
    }

    /**
     * Removes the task by the fixed UUID and leaves the schedule setting as it is.
     */
    public void stopScheduling() {
        taskExecutorService.removeTask(SCHEDULED_AUTO_SEND_SUPPORT_BUNDLES_UUID);
    }

    private void generateAutomaticSendSupportBundles() {
        try {
            List<String> values = settingsService.getValues(
                    "system.send.support.bundles.schedule", "system.send.support.bundles.contact.email",
                    "system.send.support.bundles.all.tenant.logs", "system.send.support.bundles.main.database",
                    "system.send.support.bundles.tenant.databases");
            // The values are read by position in the order of the keys; a schedule that has been
            // cleared since the task was queued makes the run do nothing.
            if (values.get(0) == null) {
                return;
            }
            String contactEmail = values.get(1);
            // Boolean.parseBoolean yields true only for the text true in any letter case, so a
            // missing or malformed flag counts as false.
            boolean includeAllTenantLogs = Boolean.parseBoolean(values.get(2));
            boolean includeMainDatabase = Boolean.parseBoolean(values.get(3));
            boolean includeTenantDatabases = Boolean.parseBoolean(values.get(4));

            CreateSupportBundleRequest.LOG_COLLECTION_TARGET logCollectionTarget;
            // Collecting all tenants' logs or databases needs the master tenant; elsewhere
            // FeatureNotSupportedException aborts the run and the outer catch only reports it, so
            // no bundle is created.
            if (includeAllTenantLogs) {
                if (!MultitenancyInfoService.isMasterTenant())
                    throw new FeatureNotSupportedException();
                logCollectionTarget = CreateSupportBundleRequest.LOG_COLLECTION_TARGET.ALL_TENANTS;
            } else {
                logCollectionTarget = CreateSupportBundleRequest.LOG_COLLECTION_TARGET.CURRENT_TENANT;
            }
            CreateSupportBundleRequest.DATABASE_COLLECTION_TARGET databaseCollectionTarget;
            // Tenant databases take precedence: main true with tenants true gives ALL_TENANTS,
            // main true with tenants false gives CURRENT_TENANT, and both false give NONE.
            if (includeTenantDatabases) {
                if (!MultitenancyInfoService.isMasterTenant())
                    throw new FeatureNotSupportedException();
                databaseCollectionTarget = CreateSupportBundleRequest.DATABASE_COLLECTION_TARGET.ALL_TENANTS;
            } else if (includeMainDatabase) {
                databaseCollectionTarget = CreateSupportBundleRequest.DATABASE_COLLECTION_TARGET.CURRENT_TENANT;
            } else {
                databaseCollectionTarget = CreateSupportBundleRequest.DATABASE_COLLECTION_TARGET.NONE;
            }
            CreateSupportBundleRequest.SUBSYSTEM_COLLECTION_TARGET subsystemCollectionTarget =
                    MultitenancyInfoService.isMasterTenant() ? CreateSupportBundleRequest.SUBSYSTEM_COLLECTION_TARGET.ALL_TENANTS :
                            CreateSupportBundleRequest.SUBSYSTEM_COLLECTION_TARGET.CURRENT_TENANT;

            // System info depends on the current user's tenant through AuthenticationInfoService,
            // while the subsystem target above uses MultitenancyInfoService.isMasterTenant.
            CreateSupportBundleRequest.SYSTEM_INFO_COLLECTION_TARGET systemInfoCollectionTarget =
                    AuthenticationInfoService.isCurrentUserMasterTenant() ? CreateSupportBundleRequest.SYSTEM_INFO_COLLECTION_TARGET.ALL :
                            CreateSupportBundleRequest.SYSTEM_INFO_COLLECTION_TARGET.NONE;

            // No target email is set and the contact email becomes the back address; repository
            // metadata is never collected, all support options are requested, and the request is
            // marked async.
            CreateSupportBundleRequest request = (CreateSupportBundleRequest) new CreateSupportBundleRequest()
                    .setTargetEmail(null)
                    .setBackEmail(contactEmail)
                    .setDescription(Lang.get("services.support.send.support.bundles.on.schedule.description"))
                    .setLogCollectionTarget(logCollectionTarget)
                    .setDatabaseCollectionTarget(databaseCollectionTarget)
                    .setRepositoryMetadataCollectionTarget(CreateSupportBundleRequest.REPOSITORY_METADATA_COLLECTION_TARGET.NONE)
                    .setSystemInfoCollectionTarget(systemInfoCollectionTarget)
                    .setSubsystemCollectionTarget(subsystemCollectionTarget)
                    .setCollectSupportOption(SupportBundle.COLLECT_SUPPORT_OPTION.ALL)
                    .setTarget(SupportBundle.TARGET.AUTO)
                    .setAsync(true);
            // A SupportServiceException from create is reported through the alerter and the run
            // ends normally; the outer catch reports any other failure the same way.
            try {
                supportService.create(request);
            } catch (SupportServiceException e) {
                alerter.error(e);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
