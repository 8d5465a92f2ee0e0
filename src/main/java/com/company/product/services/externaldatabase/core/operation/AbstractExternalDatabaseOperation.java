/*
 * Shared base for the external database operations: it holds the injected services, a switch state
 * kept in a static TenantLocal, and helpers that the switch flow calls. Every shown access to
 * stateHolder happens inside synchronized (LOCK). Subclasses write progress and outcome into that
 * state, and getSwitchDatabaseState hands readers a copy. The helpers stop all activities with a
 * bounded wait, write back a saved database configuration and reload the session factory, build a
 * PostgreSQL JDBC URL, and reset a local dump folder.
 */
package com.company.product.services.externaldatabase.core.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.externaldatabase.core.dto.SwitchDatabaseState;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.license.LicenseService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.updater.database.call.OverwriteDatabaseSettingsRequest;
import com.ibm.icu.text.MessageFormat;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Abstract switch operation.
 */
@Component
public class AbstractExternalDatabaseOperation {

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;
    @Autowired
    protected TaskExecutorService taskExecutorService;
    @Autowired
    protected DatabaseManagementService databaseManagementService;
    @Autowired
    protected LicensingService licensingService;
    @Autowired
    protected LicenseService licenseService;
    @Autowired
    protected SelfBackupService selfBackupService;
    @Autowired
    protected IntegrationLocatorService integrationLocatorService;
    @Autowired
    protected MultitenancyInfoService multitenancyInfoService;
    @Autowired
    protected MultitenancyService multitenancyService;
    @Autowired
    protected OperationService operationService;
    @Autowired
    protected ActivityService activityService;
    @Autowired
    protected ExternalDatabaseService externalDatabaseService;
    @Autowired
    protected TenantService tenantService;
    @Autowired
    protected GenericResolver gr;

    /**
     * Static, so one monitor serves every instance and subclass; checks and updates of the switch
     * state must happen under it to stay consistent.
     */
    protected static final Object LOCK = new Object();
    protected static TenantLocal<SwitchDatabaseState> stateHolder = new TenantLocal<SwitchDatabaseState>();

    /**
     * In seconds; the switch task multiplies it by 1000 before sleeping.
     */
    protected final static int PRE_ACTION_SWITCH_DATABASE_DELAY = 15;
    /**
     * Upper bound in milliseconds on how long stopAllActivities keeps polling.
     */
    private static final long TIMEOUT_WAIT_ACTIVITIES_STOPPED = 300000;//5 * 60 * 1000

    /**
     * Returns switch state object.
     */
    public SwitchDatabaseState getSwitchDatabaseState() {
        synchronized (LOCK) {
            // SwitchDatabaseOperation.run refuses to start when this holder is empty, so this
            // method must be called once for the tenant before a switch can run.
            SwitchDatabaseState state = stateHolder.get();
            if (state == null) {
                // On the first call an ABSENT state is created and stored, and that stored object
                // itself is returned.
                SwitchDatabaseState newState = new SwitchDatabaseState()
                        .setState(SwitchDatabaseState.STATE.ABSENT);
                stateHolder.set(newState);
                return newState;
            } else {
                // Later calls return a new object with the type, state, failure reason and
                // progress listener copied, so setting fields on the result does not change the
                // stored state.
                return new SwitchDatabaseState()
                        .setType(state.getType())
                        .setState(state.getState())
                        .setFailureReason(state.getFailureReason())
                        .setProgressListener(state.getProgressListener());
            }
        }
    }

    /**
     * Stops all running activities and returns if operation for stopping activities was successful.
     */
    protected boolean stopAllActivities() {
        try {
            // The stop signal is sent once, and then the running count is polled once per second.
            String reason = Lang.get("services.externaldatabase.activity.stop.reason");
            activityService.sendStopSignalToAllActivities(ActivityConstants.STOP_REASON.SWITCH, reason);
            boolean isStoppedAll = activityService.countActivitiesRunning() == 0;
            long start = System.currentTimeMillis();
            while (!isStoppedAll) {
                // When the timeout passes, the loop exits with isStoppedAll still false. For
                // example, if activities drain after about 12 seconds, the loop runs about 12
                // polls and then returns true.
                if (System.currentTimeMillis() - start > TIMEOUT_WAIT_ACTIVITIES_STOPPED) {
                    break;
                }
                Thread.sleep(1000L);
                isStoppedAll = activityService.countActivitiesRunning() == 0;
            }
            return isStoppedAll;
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    protected void restoreDatabaseSettings(DatabaseConfiguration dc) throws DatabaseManagementServiceException {
        // A null configuration means none was captured before the failure, so nothing is written
        // back.
        if (dc == null) {
            return;
        }
        databaseManagementService.overwriteDatabaseSettings(new OverwriteDatabaseSettingsRequest(
                dc.getDriverClass(),
                dc.getDialect(),
                dc.getUrl(),
                dc.getDatabasePath(),
                dc.getUser(),
                dc.getPassword()));
        // Embedded configurations map to INTERNAL and all others to POSTGRESQL; the matching
        // integration then switches the session factory so the restored settings take effect.
        CommonConstants.DATABASE_TYPE databaseType = CommonConstants.DATABASE_TYPE.INTERNAL;
        if (!dc.isEmbedded()) {
            databaseType = CommonConstants.DATABASE_TYPE.POSTGRESQL;
        }
        DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(databaseType);
        integration.switchSessionFactory();
    }

    protected String buildDatabaseUrl(CommonConstants.DATABASE_TYPE type, String host, Integer port, String databaseName) {
        switch (type) {
            case POSTGRESQL:
                return MessageFormat.format("jdbc:postgresql://{0}:{1}/{2}?useUnicode=true&amp;characterEncoding=UTF-8", host, String.valueOf(port), databaseName);
            default: {
                // Any type other than POSTGRESQL is rejected with an unchecked exception.
                throw new RuntimeException("Not supported!");
            }
        }
    }

    protected void clearDumpFolder() throws IOException {
        // A relative path, resolved against the process working directory.
        String path = "externaldbdump";
        File folder = new File(path);
        if (!folder.exists()) {
            // Creates a missing folder; an existing folder keeps its place while its contents are
            // deleted.
            folder.mkdir();
        } else {
            FileUtils.cleanDirectory(folder);
        }
    }
}
