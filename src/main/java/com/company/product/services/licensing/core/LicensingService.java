/*
 * Keeps licensing state for the master and child tenants, installs licenses and enforces their
 * limits. One TenantLocal holder, state, stores each loaded LicensingState and is also the lock
 * for most reads and for the rebuilds done by installProductLicense and reloadTenantState. Those
 * rebuilds build a state through loadStateOperation, then save it through licensingStatusService,
 * the hive and user settings. A periodic caller drives runPeriodicCheck, which adds elapsed time
 * to each enabled tenant through addElapsedWorkTime; expiry, grace period, maintenance and
 * free-usage alarms are raised there through alerter. Job and monitoring compliance scans run
 * after installs, once a day or on demand, often queued on taskExecutorService.
 */
package com.company.product.services.licensing.core;

import static com.company.product.api.licensing.LicensingConstants.PROPERTY.EC2_INSTANCE_COUNT;
import static com.company.product.api.licensing.LicensingConstants.PROPERTY.OFFICE365_USER_COUNT;
import static com.company.product.api.licensing.LicensingConstants.PROPERTY.ORACLE_DATABASE_COUNT;
import static com.company.product.api.licensing.LicensingConstants.PROPERTY.PHYSICAL_SERVER_COUNT;
import static com.company.product.api.licensing.LicensingConstants.PROPERTY.PHYSICAL_WORKSTATION_COUNT;
import static com.company.product.api.licensing.LicensingConstants.PROPERTY.SELF_BACKUP_RESTORE_LIMIT;
import static com.company.product.api.licensing.LicensingConstants.PROPERTY.SOCKET_COUNT;
import static com.company.product.api.licensing.LicensingConstants.PROPERTY.SOCKET_COUNT_FOR_MONITORING;
import static com.company.product.api.licensing.LicensingConstants.PROPERTY.SOCKET_COUNT_FOR_RTR;
import static com.company.product.api.licensing.LicensingConstants.PROPERTY.TARGET_LIMIT_MODE;
import static com.company.product.api.licensing.LicensingConstants.PROPERTY.TOTAL_NAS_SIZE;
import static com.company.product.api.licensing.LicensingConstants.PROPERTY.VM_COUNT;
import static com.company.product.api.licensing.LicensingConstants.PROPERTY.VM_COUNT_FOR_MONITORING;
import static com.company.product.api.licensing.LicensingConstants.PROPERTY.VM_COUNT_FOR_RTR;
import static com.company.product.api.licensing.LicensingUtils.convertNasToWorkloads;
import static com.company.product.api.licensing.LicensingUtils.convertPhysicalWorkstationsToWorkloads;
import static com.company.product.api.licensing.LicensingUtils.getProperty;
import static com.company.product.api.licensing.LicensingUtils.isWorkloadLicense2;
import static com.company.product.constants.CommonConstants.NO_DATA;
import static com.company.product.services.authentication.core.AuthenticationInfoService.getCurrentTenantUuidOfUser;
import static com.company.product.services.authentication.runas.BasicAccountInfo.create;
import static com.company.product.services.authentication.runas.BasicAccountInfo.createSystem;
import static com.company.product.services.licensing.allocation.LicensedUnitsManagementService.LICENSE_RESOURCE_TYPE.EC2_INSTANCE;
import static com.company.product.services.licensing.allocation.LicensedUnitsManagementService.LICENSE_RESOURCE_TYPE.MISCELLANEOUS;
import static com.company.product.services.licensing.allocation.LicensedUnitsManagementService.LICENSE_RESOURCE_TYPE.MISC_SERVER;
import static com.company.product.services.licensing.allocation.LicensedUnitsManagementService.LICENSE_RESOURCE_TYPE.MISC_WORKSTATION;
import static com.company.product.services.licensing.allocation.LicensedUnitsManagementService.LICENSE_RESOURCE_TYPE.OFFICE365;
import static com.company.product.services.licensing.allocation.LicensedUnitsManagementService.LICENSE_RESOURCE_TYPE.ORACLE_DB;
import static com.company.product.services.licensing.allocation.LicensedUnitsManagementService.LICENSE_RESOURCE_TYPE.PHYSICAL_SERVER;
import static com.company.product.services.licensing.allocation.LicensedUnitsManagementService.LICENSE_RESOURCE_TYPE.PHYSICAL_WORKSTATION;
import static com.company.product.services.licensing.allocation.LicensedUnitsManagementService.LICENSE_RESOURCE_TYPE.SOCKET;
import static com.company.product.services.licensing.allocation.LicensedUnitsManagementService.LICENSE_RESOURCE_TYPE.SOCKET_FOR_MONITORING;
import static com.company.product.services.licensing.allocation.LicensedUnitsManagementService.LICENSE_RESOURCE_TYPE.SOCKET_FOR_RTR;
import static com.company.product.services.licensing.allocation.LicensedUnitsManagementService.LICENSE_RESOURCE_TYPE.VM;
import static com.company.product.services.licensing.allocation.LicensedUnitsManagementService.LICENSE_RESOURCE_TYPE.VM_FOR_MONITORING;
import static com.company.product.services.licensing.allocation.LicensedUnitsManagementService.LICENSE_RESOURCE_TYPE.VM_FOR_RTR;
import static com.company.product.services.multitenancy.core.MultitenancyInfoService.getTenantIdentifier;
import static com.company.product.services.multitenancy.core.MultitenancyInfoService.isEnabled;
import static com.company.product.services.multitenancy.core.MultitenancyInfoService.isMasterTenant;
import static com.company.product.services.multitenancy.core.MultitenancyInfoService.isMultitenancyModeEnabled;
import static com.company.product.services.settings.VersionComparator.compare;
import static com.company.product.utils.DatetimeUtils.getCurrentDatetime;
import static com.company.product.utils.StringUtils.isEmpty;
import static com.company.product.utils.Utils.sum;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.company.product.api.licensing.LicensingApiServiceException;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingConstants.LIMIT_MODE;
import com.company.product.api.licensing.LicensingConstants.PROPERTY;
import com.company.product.api.licensing.LicensingConstants.PROPERTY_CLASS;
import com.company.product.api.licensing.LicensingConstants.TYPE;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.LicensedUnitsManagementService;
import com.company.product.services.licensing.allocation.call.ResourceUsageResponse;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.allocation.model.AllocationInfo.UNIT_TYPE;
import com.company.product.services.licensing.allocation.model.UsageInfo;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;
import com.company.product.services.licensing.core.call.ExtendedLicenseInfoResponse;
import com.company.product.services.licensing.core.call.InstallLicenseRequest;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.licensing.core.call.ResourceUsageDetailsResponse;
import com.company.product.services.licensing.core.call.ResourceUsageSummaryResponse;
import com.company.product.services.licensing.core.exception.FeatureNotLicensed;
import com.company.product.services.licensing.core.exception.LicenseNotEnoughUnits;
import com.company.product.services.licensing.core.exception.LicenseUsageLimitsExceededException;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.licensing.core.exception.PropertyValueNotLicensed;
import com.company.product.services.licensing.core.integration.LicensingIntegration;
import com.company.product.services.licensing.core.integration.LicensingIntegrationException;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.core.model.ProtectedUsageLimitInfo;
import com.company.product.services.licensing.core.model.SupportData;
import com.company.product.services.licensing.core.operations.CheckJobForLicenseComplianceOperation;
import com.company.product.services.licensing.core.operations.CheckJobsForLicenseComplianceOperation;
import com.company.product.services.licensing.core.operations.CheckMonitoringForLicenseComplianceOperation;
import com.company.product.services.licensing.core.operations.LoadStateOperation;
import com.company.product.services.licensing.events.EventMisc1;
import com.company.product.services.licensing.events.EventMisc2;
import com.company.product.services.licensing.events.EventMisc3;
import com.company.product.services.licensing.events.LicenseAlreadyActiveAlarm;
import com.company.product.services.licensing.events.LicenseCannotBeInstalledAlarm;
import com.company.product.services.licensing.events.LicenseCannotBeUsedAlarm;
import com.company.product.services.licensing.events.LicenseExpiredAndGracePeriodActivatedAlarm;
import com.company.product.services.licensing.events.LicenseExpiresDaysChangedEvent;
import com.company.product.services.licensing.events.LicenseHasChangedAlarm;
import com.company.product.services.licensing.events.LicenseHasExpiredAlarm;
import com.company.product.services.licensing.events.LicenseHasInvalidMedAlarm;
import com.company.product.services.licensing.events.LicenseHasNotEnoughUnitsAlarm;
import com.company.product.services.licensing.events.LicenseIncompatibleAlarm;
import com.company.product.services.licensing.events.LicenseTypeCannotBeInstalledInMtAlarm;
import com.company.product.services.licensing.events.LicenseWillExpireAlarm;
import com.company.product.services.licensing.events.LimitedModeEnter;
import com.company.product.services.licensing.events.LimitedModeExit;
import com.company.product.services.licensing.events.MaintenanceAndSubscriptionHasEndedAlarm;
import com.company.product.services.licensing.events.MaintenanceAndSubscriptionWillEndAlarm;
import com.company.product.services.licensing.events.MaintenanceHasEndedAlarm;
import com.company.product.services.licensing.events.MaintenanceWillEndAlarm;
import com.company.product.services.licensing.events.MonitoringLimitViolationHardLic17Alarm;
import com.company.product.services.licensing.events.MonitoringLimitViolationHardLic18Alarm;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.licensing.events.TenantAllocationConvertedAlarm;
import com.company.product.services.licensing.events.TenantAllocationCorrectedEvent;
import com.company.product.services.licensing.events.TrialLicenseCannotBeReinstalledAlarm;
import com.company.product.services.licensing.events.WrongLicenseVersionAlarm;
import com.company.product.services.licensing.hive.HiveLicensingState;
import com.company.product.services.licensing.hive.SystemDataHive;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.licensing.jobStatus.LicensingJobStatusService;
import com.company.product.services.licensing.jobStatus.LicensingJobStatusServiceException;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.services.licensing.license.LicenseService;
import com.company.product.services.licensing.license.call.UpdateChildTenantLicenseRequest;
import com.company.product.services.licensing.license.exceptions.AlreadyActiveException;
import com.company.product.services.licensing.license.exceptions.IncompatibleLicenseInstallException;
import com.company.product.services.licensing.license.exceptions.InvalidMedException;
import com.company.product.services.licensing.license.exceptions.LicenseServiceException;
import com.company.product.services.licensing.license.exceptions.MtLicenseProhibitedException;
import com.company.product.services.licensing.license.exceptions.TrialAlreadyExistsException;
import com.company.product.services.licensing.license.exceptions.WrongLicenseVersionException;
import com.company.product.services.licensing.license.model.License;
import com.company.product.services.licensing.status.LicensingStatusService;
import com.company.product.services.licensing.status.model.LicensingStatus;
import com.company.product.services.monitoring.metric.core.call.CheckLimitedMonitoringItemUsageRequest;
import com.company.product.services.monitoring.metric.core.call.CheckLimitedMonitoringItemUsageResponse;
import com.company.product.services.monitoring.metric.core.integration.MonitoringServiceIntegration;
import com.company.product.services.monitoring.metric.core.integration.MonitoringServiceIntegrationException;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Central service for the licensing module
 */
@Service
public class LicensingService {
    /**
     * Opens, validates, installs and reads back licenses. It also stores time worked and writes
     * child tenant licenses through updateChildTenantLicense.
     */
    @Autowired
    private LicenseService licenseService;
    /**
     * Receives every log line, error, event and alarm raised here. It is also asked
     * existNotDismissed, so repeated checks refresh an open alarm instead of stacking copies.
     */
    @Autowired
    @Qualifier("AlerterLicensing")
    private Alerter alerter;
    /**
     * Loaded for the master tenant when a state is rebuilt and when the restore counter is read.
     * persistState writes it only for the master tenant and only when a license is installed.
     */
    @Autowired
    private SystemDataHive hive;
    /**
     * getStatus supplies the saved state that reloadTenantState prefers, and saveState stores
     * every state passed to persistState.
     */
    @Autowired
    private LicensingStatusService licensingStatusService;
    @Autowired
    private LicensingJobStatusService licensingJobStatusService;
    @Autowired
    private TaskExecutorService taskExecutorService;
    /**
     * Source of tenant sets: getEnabledTenantsWithMaster for periodic work, getEnabledLocalTenants
     * for installs and limited mode refresh, and getTenants for limit mode conversion.
     */
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;
    @Autowired
    private BrandingResolver brandingResolver;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    /**
     * Owns unit allocation and usage counts per tenant. All allocation arithmetic and the
     * not-enough-units decision happen there, not here.
     */
    @Autowired
    private LicensedUnitsManagementService licensedUnitsManagementService;
    /**
     * Builds a LicensingState either from a saved status or from the hive. It is always paired
     * with a product license and, for child tenants, optionally with the master state.
     */
    @Autowired
    private LoadStateOperation loadStateOperation;
    @Autowired
    private UserdataSettingsService userdataSettingsService;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Runs with the whole state holder after installs, reloads and daily checks, and when
     * subscription limited mode starts.
     */
    @Autowired
    private CheckJobsForLicenseComplianceOperation checkAllJobsForLicenseComplianceOperation;
    @Autowired
    private CheckJobForLicenseComplianceOperation checkJobForLicenseComplianceOperation;
    @Autowired
    private CheckMonitoringForLicenseComplianceOperation checkMonitoringForLicenseComplianceOperation;

    /**
     * Read through get(), get(tid) and getMaster(), and written through set() and remove(). It is
     * also the monitor for the synchronized blocks below, so the reads and writes inside those
     * blocks do not interleave. Readers such as canDo and isExpiredLicense skip the lock.
     */
    private final TenantLocal<LicensingState> state = new TenantLocal<LicensingState>();

    /**
     * System.nanoTime value at which the current daily compliance window began. It moves forward
     * only when runPeriodicCheck fires the daily check.
     */
    private long dailyCheckReferenceTime = System.nanoTime();
    /**
     * nanoTime of the previous runPeriodicCheck call, so each call accounts only the interval
     * since the last one.
     */
    private long lastNanoTime = System.nanoTime();
    /**
     * Edge flag for checkLimitedMode. Once set, the expired or cannot-be-used alarm and the
     * LimitedModeEnter event are not sent again until limited mode has been left.
     */
    private boolean limitedModeActivated = false;
    /**
     * Edge flag for checkGracePeriodMode. Once the grace alarm is raised, the rollback attempt and
     * the alarm are not repeated on each periodic call.
     */
    private boolean gracePeriodModeActivated = false;
    /**
     * Day count last sent in LicenseExpiresDaysChangedEvent. It holds NO_DATA at start and again
     * after each master install, so notifyUsers compares against NO_DATA then.
     */
    private int notifiedExpiresDays = NO_DATA;

    /**
     * Ten days in milliseconds, 10 × 24 × 60 × 60 × 1000 = 864,000,000. It is the free-usage
     * warning window in handleEventForMiscellaneous.
     */
    private final long TEN_DAYS_IN_MS = 864000000L;


    /**
     * Clears the held state under the lock. From then on, the null checks in canDo, assertCanDo
     * and the other readers decide what a tenant without state gets.
     */
    void handleTenantDisable() {
        synchronized (state) {
            state.remove();
        }
    }

    /**
     * Allocates units for the specified tenant and installs the correct percentile of the license for the 
     * tenant
     */
    public void allocateLicenseUnits(String tid, AllocationInfo allocationInfo) throws LicensingServiceException, LicenseNotEnoughUnits {
        // Holding the lock keeps the master limits passed below consistent with the tenant license
        // later built from them. The master state supplies every limit, including the per-category
        // limits, the Rtr limit and the workload flag.
        synchronized (state) {
            LicensingState masterState = state.getMaster();
            // This will throw the ultimate exception when not enough units
            licensedUnitsManagementService.allocateUnits(tid,
                                                         masterState.getLicenseUnitLimitValue(),
                                                         masterState.getLicenseUnitLimitType(),
                                                         masterState.getLicenseEc2InstanceUnitLimitValue(),
                                                         masterState.getLicensePhysicalServerUnitLimitValue(),
                                                         masterState.getLicensePhysicalWorkstationUnitLimitValue(),
                                                         masterState.getLicenseOffice365UserUnitLimitValue(),
                                                         masterState.getLicenseOracleDatabaseUnitLimitValue(),
                                                         masterState.getLicenseNasUnitLimitValue(),
                                                         masterState.isWorkloadLicense(),
                                                         allocationInfo,
                                                         masterState.getLicenseUnitLimitValueForRtr()
                                                         );
            // A tenant with no loaded state only gets its allocation recorded here. The license
            // copy and the reload happen only for tenants that already have state.
            if (state.get(tid) != null) {
                try {
                    // Order matters here. The tenant license must be written before
                    // reloadTenantState reads it back, and the event reads the license only after
                    // the reload. Any failure is wrapped, and the allocation already made above
                    // stays in place.
                    installTenantLicense(tid, allocationInfo);
                    reloadTenantState(tid, true);
                    alerter.eventInfo(EventConstants.SOURCE.LICENSING, new NewLicenseInstalledEvent(tid, getProductLicense(tid)));
                } catch (Exception e) {
                    throw new LicensingServiceException(e);
                }
            }
        }
    }

    /**
     * Installs the tenant license derived from the master license and the allocated units
     * 
     * @param tid
     * @throws Exception
     */
    void installTenantLicense(final String tid, final AllocationInfo allocationInfo) throws Exception {
        // Runs as system for tid. Inside the lock it turns the master license plus one tenant's
        // AllocationInfo into a child license through updateChildTenantLicense. Without a master
        // state it fails with LicensingServiceException.
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                synchronized (state) {
                    LicensingState masterState = state.getMaster();
                    if (masterState == null) {
                        throw new LicensingServiceException(Lang.get("services.licensing.installing.tenant.no.master"));
                    }
                    // Logs the allocated counts before conversion, so the log shows per-category
                    // values even when the workload branch later zeroes them.
                    alerter.l7info("services.licensing.installing.tenant",
                                   allocationInfo.getAllocated(),
                                   masterState.getLicenseUnitLimitType(),
                                   allocationInfo.getAllocatedEc2Instances(),
                                   allocationInfo.getAllocatedPhysicalServers(),
                                   allocationInfo.getAllocatedPhysicalWorkstations(),
                                   allocationInfo.getAllocatedOffice365Users(),
                                   allocationInfo.getAllocatedOracleDatabases(),
                                   allocationInfo.getAllocatedTotalNasSize(),
                                   allocationInfo.getAllocatedForRtr(),
                                   allocationInfo.getAllocatedForMonitoring()
                    );
                    // Prepare data
                    Integer allocatedEc2 = allocationInfo.getAllocatedEc2Instances();
                    Integer allocatedPhysicalServer = allocationInfo.getAllocatedPhysicalServers();
                    Integer allocatedPhysicalWorkstation = allocationInfo.getAllocatedPhysicalWorkstations();
                    Integer allocatedOffice365User = allocationInfo.getAllocatedOffice365Users();
                    Integer allocatedOracleDatabase = allocationInfo.getAllocatedOracleDatabases();
                    Integer allocatedWorkload = allocationInfo.getAllocated();
                    Long allocatedNasSize = allocationInfo.getAllocatedTotalNasSize();
                    Integer allocatedWorkloadForRtr = allocationInfo.getAllocatedForRtr();
                    Integer allocatedWorkloadForMonitoring = allocationInfo.getAllocatedForMonitoring();
                    // Convert for workload licenses if needed
                    if (masterState.isWorkloadLicense()) {
                        allocatedWorkload = sum(allocatedEc2, allocatedPhysicalServer, allocatedWorkload, allocatedOracleDatabase);
                        allocatedWorkload += convertPhysicalWorkstationsToWorkloads(allocatedPhysicalWorkstation);
                        allocatedWorkload += convertNasToWorkloads(allocatedNasSize, false);
                        allocatedEc2 = 0;
                        allocatedPhysicalServer = 0;
                        allocatedPhysicalWorkstation = 0;
                        allocatedOracleDatabase = 0;
                        allocatedNasSize = 0L;
                    }
                    // The tenant name becomes the owner name. The master license and its active
                    // properties are sent together with the unit counts prepared above and the
                    // protected VM counts.
                    try {
                        TenantInfo tenantInfo = multitenancyInfoService.getTenantInfo(tid);
                        // Create the copy with all said props
                        UpdateChildTenantLicenseRequest request = new UpdateChildTenantLicenseRequest()
                                .setMasterLicense(masterState.getLicense())
                                .setMasterProps(masterState.getActiveProperties())
                                .setUnitsShared(allocatedWorkload)
                                .setUnitsEc2Instance(allocatedEc2)
                                .setUnitsPhysicalServer(allocatedPhysicalServer)
                                .setUnitsPhysicalWorkstation(allocatedPhysicalWorkstation)
                                .setUnitsOffice365User(allocatedOffice365User)
                                .setUnitsOracleDatabase(allocatedOracleDatabase)
                                .setUnitsNasSize(allocatedNasSize)
                                .setProtectedVms(allocationInfo.getAllocatedProtectedVms())
                                .setProtectedVmsForRtr(allocationInfo.getAllocatedProtectedVmsForRtr())
                                .setOwnerName(tenantInfo.getName())
                                .setUnitsSharedForRtr(allocatedWorkloadForRtr)
                                .setUnitsSharedForMonitoring(allocatedWorkloadForMonitoring);
                        // The active license is read again only for the log line. A
                        // LicenseServiceException is wrapped, and other exceptions leave the
                        // closure unchanged.
                        licenseService.updateChildTenantLicense(request);
                        ProductLicense activeLicense = licenseService.getActiveProductLicense();
                        alerter.l7info("services.licensing.installed.tenant", activeLicense.toString());
                    } catch (LicenseServiceException e) {
                        throw new LicensingServiceException(e);
                    }
                }
                return null;
            }
        }.runAsSystem(tid);
    }

    /**
     * reloads the licensing state for the tenant
     * 
     */
    void reloadTenantState(final String tid, final boolean runLicenseCheck) throws Exception {

        // Reads the tenant's active license and saved status outside the lock and builds a new
        // LicensingState inside it. When runLicenseCheck is set, it reruns the job and monitoring
        // checks after releasing the lock.
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // Load fresh state
                ProductLicense productLicense = null;
                License license = null;
                LicensingStatus status = null;
                // Each read failure is logged and leaves its value null. A state is still built
                // and set even when the license or the status cannot be loaded.
                try {
                    productLicense = licenseService.getActiveProductLicense();
                    license = licenseService.getActiveLicense();
                } catch (Throwable t) {
                    alerter.error(t);
                }
                try {
                    status = licensingStatusService.getStatus();
                } catch (Throwable t) {
                    alerter.error(t);
                }

                synchronized (state) {
                    LicensingState loadedState;
                    // For the master, the saved status wins and the hive is the fallback, with
                    // time worked taken from the active License when there is one. The restore
                    // counter always comes from the hive, whichever source built the state.
                    if (isMasterTenant()) {
                        HiveLicensingState hiveState = hive.load();
                        Long timeWorked = license == null ? null : license.getTimeWorked();
                        loadedState = status != null ? loadStateOperation.loadFromState(status, productLicense, null)
                                                    : loadStateOperation.loadFromHive(hiveState, productLicense, timeWorked);
                        loadedState.updateRestoreCounter(hiveState.getRestoreCounter());
                    } else {
                        LicensingState masterTenantState = null;
                        if (isMultitenancyModeEnabled()) {
                            masterTenantState = state.getMaster();
                        }
                        loadedState = loadStateOperation.loadFromState(status, productLicense, masterTenantState);
                    }
                    // The state is set before persisting, so persistLicenseInfo works on the
                    // object that state now holds.
                    state.set(loadedState);
                    persistLicenseInfo(loadedState);
                }

                // Compliance checks run after the lock is released, once the new state is visible
                // to them.
                if (runLicenseCheck) {
                    checkAllJobsForLicenseComplianceOperation.run(state);
                    checkMonitoringLicenseCompliance();
                }
                return null;
            }
        }.runAsSystem(tid);
    }

    /**
     * Reads the active product license as system for tid. installProductLicense and
     * allocateLicenseUnits use it to attach the tenant's license to NewLicenseInstalledEvent.
     */
    ProductLicense getProductLicense(String tid) {
        return new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) licenseService.getActiveProductLicense();
            }
        }.runAsSystemNoException(tid);
    }


    /**
     * Installs the licenseService
     * 
     * @param request
     * @throws LicensingServiceException
     */
    public void installLicense(final InstallLicenseRequest request) throws LicensingServiceException {
        // In async mode the install is queued as a system task and its outcome is reported only
        // through request.success or request.failure. This method then returns without waiting,
        // and only a failure to queue is wrapped here. In sync mode any install failure comes back
        // as LicensingServiceException.
        try {
            if (request.isAsync()) {
                // createSystem() supplies the account the queued task runs as.
                taskExecutorService.queue(Lang.get("services.licensing.task.install"), createSystem(), factory -> {
                    try {
                        doInstallLicenseFromFile(request);
                        request.success();
                    } catch (Throwable t1) {
                        // Will rethrow this as the cause
                        request.failure(t1);
                    }
                });
            } else {
                doInstallLicenseFromFile(request);
            }
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Checks whether certain feature is allowed for tenant
     * 
     * @param tid
     * @param property
     * @param defaultValue
     * @return
     */
    public boolean canDo(String tid, PROPERTY property, boolean defaultValue) {
        // No state means not allowed. A null value from getProperty also counts as false, instead
        // of failing on unboxing.
        LicensingState licensingState = state.get(tid);
        if (licensingState == null) {
            return false;
        }
        Boolean value = licensingState.getProperty(property, defaultValue);
        return value != null && value;
    }

    /**
     * Checks whether certain feature is allowed for specific integration
     *
     * @param tid
     * @param propertyClass
     * @param hvType
     * @param defaultValue
     * @return
     */
    public boolean canDo(String tid, PROPERTY_CLASS propertyClass, HvType hvType, boolean defaultValue){
        // The integration registered for hvType maps the generic PROPERTY_CLASS to its own
        // PROPERTY, which is then checked like any other property.
        LicensingIntegration integration = integrationLocatorService.getIntegrations(LicensingIntegration.class).get(hvType);
        PROPERTY property = integration.getSpecificProperty(propertyClass);
        return canDo(tid, property, defaultValue);
    }


    /**
     * Checks whether certain feature is allowed to tenant in context
     * 
     * @param property
     * @param defaultValue
     * @return
     */
    public boolean canDo(PROPERTY property, boolean defaultValue) {
        // Uses the tenant identifier of the current context.
        return canDo(getTenantIdentifier(), property, defaultValue);
    }

    /**
     * Same mapping as the tid overload, then checked for the tenant in context.
     */
    public boolean canDo(PROPERTY_CLASS propertyClass, HvType hvType, boolean defaultValue) {
        LicensingIntegration integration = integrationLocatorService.getIntegrations(LicensingIntegration.class).get(hvType);
        PROPERTY property = integration.getSpecificProperty(propertyClass);
        return canDo(property, defaultValue);
    }

    /**
     * Checks a Licensed annotation against the state in context. A missing state and a value that
     * ensurePropertyValues rejects both raise FeatureNotLicensed, with different messages.
     */
    public void assertCanDo(Licensed licensed) throws FeatureNotLicensed {
        LicensingState currentState = state.get();
        if (currentState == null) {
            throw new FeatureNotLicensed(Lang.get("services.licensing.null.state"));
        }
        if(!currentState.ensurePropertyValues(licensed.property(), licensed.value(), null)){
            throw new FeatureNotLicensed(Lang.get("common.action.not.licensed"));
        }
    }

    /**
     * Checks whether certain feature is allowed for tenant
     *
     * @param tid
     * @param property
     * @param attributeValue
     * @param attributeName
     * @throws PropertyValueNotLicensed
     */
    public void assertCanDo(String tid, PROPERTY property, Boolean attributeValue, String attributeName)
            throws PropertyValueNotLicensed {
        // Blocks only when the license reads false and the caller asks for true; an absent
        // property reads as false here, so it blocks too. Example: property false with attribute
        // true throws, while attribute false or null, or property true, passes. A missing state
        // always throws.
        LicensingState licensingState = state.get(tid);
        if (licensingState == null) {
            throw new PropertyValueNotLicensed(Lang.get("services.licensing.null.state"));
        }
        Boolean propertyValue = licensingState.getProperty(property, false);
        if (FALSE.equals(propertyValue) && TRUE.equals(attributeValue)) {
            throw new PropertyValueNotLicensed(
                    Lang.get("common.value.not.licensed", attributeName, attributeValue));
        }
    }

    public void assertCanDo(PROPERTY property, Boolean attributeValue, String attributeName) throws PropertyValueNotLicensed {
        assertCanDo(getTenantIdentifier(), property, attributeValue, attributeName);
    }

    /**
     * Checks that new number of items will not break current license counters
     * 
     * @param property
     * @param currentCount
     * @return
     */
    public boolean canAddMore(PROPERTY property, Integer currentCount) {
        // Treats the property as a numeric limit: when it is absent, the answer is true
        // (unlimited). Otherwise the count must stay strictly below the limit. Example: limit 5
        // allows count 4 but not 5. A missing state returns false. The value is parsed through
        // toString, so numeric and string values both work.
        LicensingState licensingState = state.get();
        if (licensingState == null) {
            return false;
        }
        Object value = licensingState.getProperty(property, null);
        if (value == null) {
            return true;
        }
        Integer number = Integer.valueOf(value.toString());
        return currentCount < number;
    }

    /**
     * Asserts that new number of items will not break current license counters
     * 
     * @param property
     * @param currentCount
     * @throws LicensingServiceException
     */
    public void assertCanAddMore(PROPERTY property, Integer currentCount) throws LicensingServiceException {
        // Turns a false canAddMore into the generic not-licensed error.
        if (!canAddMore(property, currentCount)) {
            throw new LicensingServiceException(Lang.get("common.action.not.licensed"));
        }
    }

    /**
     * Splits property
     * 
     * @param property
     * @return
     */
    public String[] getComaSeparatedProperty(PROPERTY property) {
        // A missing state gives an empty array instead of null, so callers can iterate directly.
        LicensingState licensingState = state.get();
        if (licensingState == null) {
            return new String[] {};
        }
        return licensingState.getComaSeparatedProperty(property, null);
    }

    /**
     * Returns info
     * 
     * @return
     */
    public LicenseInfoResponse getLicenseInfo() {
        // Built under the lock, so all fields come from one state. Serial, owner, type, purpose,
        // vendor and maintenance mode are added only when a license is installed.
        synchronized (state) {
            LicensingState currentState = state.get();
            boolean installed = currentState.hasLicenseInstalled();
            LicenseInfoResponse response = new LicenseInfoResponse()
                    .setInstalled(installed)
                    .setHasExpiration(currentState.hasRelativeExpiration())
                    .setExpiresIn(currentState.getExpiresIn())
                    .setGracePeriodEndsIn(currentState.getGracePeriodEndsIn())
                    .setHasMaintenanceEnd(currentState.hasRelativeMaintenanceEnd())
                    .setMaintenanceEndsIn(currentState.getMaintenanceEndsIn())
                    .setMaintenanceEndDate(currentState.getMaintenanceEndDate())
                    .setLimitedMode(currentState.isLimitedMode())
                    .setPerpetualWithSubscriptionLimitedMode(currentState.isPerpetualWithSubscriptionLimitedMode())
                    .setFreeUsagePeriodExpiresIn(currentState.getFreeUsagePeriodExpiresIn())
                    ;
            if (installed) {
                response.setSerial(currentState.getLicense().getUuid())
                        .setClient(currentState.getLicense().getOwnerName())
                        .setType(currentState.getLicenseType())
                        .setPurpose(currentState.getLicensePurpose())
                        .setVendor(currentState.getLicenseVendor())
                        .setMaintenanceMode(currentState.getProperty(PROPERTY.MAINTENANCE_MODE, null));
            }
            return response;
        }
    }

    /**
     * Returns info
     *
     * @return
     */
    public ResourceUsageSummaryResponse getAvailableResource() {
        // Reports license limits, not usage, in the same ResourceUsageSummaryResponse shape that
        // getResourceUsageSummary fills with usage. An absent limit property becomes 0 here, and
        // the miscellaneous slot is always 0.
        synchronized (state) {
            LicensingState currentState = state.get();

            Map<PROPERTY, Object> properties = currentState.getActiveProperties();
            int vmLimit =  getProperty(properties, VM_COUNT, 0);
            int socketLimit = getProperty(properties, SOCKET_COUNT, 0);
            int vmLimitForRtr =  getProperty(properties, VM_COUNT_FOR_RTR, 0);
            int socketLimitForRtr = getProperty(properties, SOCKET_COUNT_FOR_RTR, 0);
            int ec2InstanceLimit= getProperty(properties, EC2_INSTANCE_COUNT, 0);
            int physicalServerLimit= getProperty(properties, PHYSICAL_SERVER_COUNT, 0);
            int physicalWorkstationLimit = getProperty(properties, PHYSICAL_WORKSTATION_COUNT, 0);
            int office365UserLimit= getProperty(properties, OFFICE365_USER_COUNT, 0);
            int oracleDatabaseLimit = getProperty(properties, ORACLE_DATABASE_COUNT, 0);
            int vmLimitForMonitoring =  getProperty(properties, VM_COUNT_FOR_MONITORING, 0);
            int socketLimitForMonitoring = getProperty(properties, SOCKET_COUNT_FOR_MONITORING, 0);
            long totalNasLimit = getProperty(properties, TOTAL_NAS_SIZE, 0L);

            // Constructor arguments are positional. The Rtr and monitoring values follow the NAS
            // size in the same order that getResourceUsageSummary uses.
            ResourceUsageSummaryResponse response = new ResourceUsageSummaryResponse(
                    /* vms */ vmLimit,
                    /* sockets */ socketLimit,
                    /* ec2Instances */ ec2InstanceLimit,
                    /* physicalServers */ physicalServerLimit,
                    /* physicalWorkstations */ physicalWorkstationLimit,
                    /* miscellaneous */ 0,
                    /* office365User */ office365UserLimit,
                    /* oracleDatabase */ oracleDatabaseLimit,
                    totalNasLimit,
                    vmLimitForRtr,
                    socketLimitForRtr,
                    vmLimitForMonitoring,
                    socketLimitForMonitoring
            );

            return response;
        }
    }

    /**
     * Returns information about second license
     * 
     * @return
     * @throws LicensingServiceException
     */
    public LicenseInfoResponse getSecondLicenseInfo() throws LicensingServiceException {
        // Builds a temporary state from the stored second license, with no status and no master,
        // only to describe it; nothing is stored. Returns null when no second license is saved,
        // and wraps any failure.
        try {
            // Trying for second if available
            ProductLicense license = getSecondLicense();
            if (license == null) {
                return null;
            }
            LicensingState licensingState = loadStateOperation.loadFromState(null, license, null);
            // Installed is always false here, and the grace-period and free-usage fields that
            // getLicenseInfo fills are left unset.
            LicenseInfoResponse response = new LicenseInfoResponse()
                    .setInstalled(false)
                    .setHasExpiration(licensingState.hasRelativeExpiration())
                    .setExpiresIn(licensingState.getExpiresIn())
                    .setHasMaintenanceEnd(licensingState.hasRelativeMaintenanceEnd())
                    .setMaintenanceEndsIn(licensingState.getMaintenanceEndsIn())
                    .setMaintenanceEndDate(licensingState.getMaintenanceEndDate())
                    .setLimitedMode(licensingState.isLimitedMode())
                    .setPerpetualWithSubscriptionLimitedMode(licensingState.isPerpetualWithSubscriptionLimitedMode())
                    ;
            return response;
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Expired means strictly negative time left, so 0 counts as not expired, and no state counts
     * as not expired either.
     */
    public boolean isExpiredLicense() {
        LicensingState licensingState = state.get();
        if (licensingState == null) {
            return false;
        }

        return licensingState.getExpiresIn()<0;
    }

    /**
     * Same rule as isExpiredLicense, applied to the grace period: only a negative remainder counts
     * as ended.
     */
    public boolean isGracePeriodModeEnded() {
        LicensingState licensingState = state.get();
        if (licensingState == null) {
            return false;
        }

        return  licensingState.getGracePeriodEndsIn() < 0;
    }

    public boolean isMaintenanceHasEnded() {
        synchronized (state) {
            LicensingState licensingState = state.get();
            if (licensingState == null) {
                return false;
            }
            return licensingState.isMaintenanceHasEnded();
        }
    }

    /**
     * True only while some free usage time remains, that is, strictly above 0 ms.
     */
    public boolean hasFreeUsagePeriod() {
        synchronized (state) {
            LicensingState licensingState = state.get();
            if (licensingState == null) {
                return false;
            }
            return  licensingState.getFreeUsagePeriodExpiresIn() > 0;
        }
    }

    /**
     * True when the remaining free usage lies strictly between 0 and dayInMs. Example: with
     * TEN_DAYS_IN_MS, 3 days left gives true and exactly 10 days gives false.
     */
    public boolean hasFreeUsagePeriodAndLessThan(long dayInMs) {
        synchronized (state) {
            LicensingState licensingState = state.get();
            if (licensingState == null) {
                return false;
            }
            return  licensingState.getFreeUsagePeriodExpiresIn() > 0 && licensingState.getFreeUsagePeriodExpiresIn() < dayInMs;
        }
    }

    /**
     * Returns the extended licenseService info
     * 
     * @return
     */
    public ExtendedLicenseInfoResponse getExtendedLicenseInfo() {
        // Allocated totals are counted in the master's limit type across tenants, and the global
        // socket limits come from the master state. The property map comes from the state in
        // context.
        synchronized (state) {
            LicensingState masterState = state.getMaster();
            AllocationInfo allocationInfo = licensedUnitsManagementService.getAllocatedUnitTotal(masterState.getLicenseUnitLimitType());
            ExtendedLicenseInfoResponse response = new ExtendedLicenseInfoResponse()
                    .setTotalAllocatedUnits(allocationInfo.getAllocated())
                    .setTotalAllocatedEc2InstanceUnits(allocationInfo.getAllocatedEc2Instances())
                    .setTotalAllocatedPhysicalServerUnits(allocationInfo.getAllocatedPhysicalServers())
                    .setTotalAllocatedPhysicalWorkstationUnits(allocationInfo.getAllocatedPhysicalWorkstations())
                    .setTotalAllocatedOffice365UserUnits(allocationInfo.getAllocatedOffice365Users())
                    .setTotalAllocatedOracleDatabaseUnits(allocationInfo.getAllocatedOracleDatabases())
                    .setTotalAllocatedNasSizeUnits(allocationInfo.getAllocatedTotalNasSize())
                    .setTotalAllocatedUnitsForRtr(allocationInfo.getAllocatedForRtr())
                    .setTotalAllocatedUnitsForMonitoring(allocationInfo.getAllocatedForMonitoring());

            Integer socketLimit = masterState.getProperty(PROPERTY.SOCKET_COUNT, null);
            response.setGlobalSocketLimit(socketLimit);
            Integer socketLimitForRtr = masterState.getProperty(PROPERTY.SOCKET_COUNT_FOR_RTR, null);
            response.setGlobalSocketLimitForRtr(socketLimitForRtr);
            Integer socketLimitForMonitoring = masterState.getProperty(PROPERTY.SOCKET_COUNT_FOR_MONITORING, null);
            response.setGlobalSocketLimitForMonitoring(socketLimitForMonitoring);
            LicensingState currentState = state.get();
            // Copied into a new HashMap, so adding or removing entries in the response does not
            // touch the state's own map.
            response.setLicenseProperties(new HashMap<>(currentState.getActiveProperties()));
            return response;
        }
    }

    /**
     * Returns the serial number of license
     * 
     * @return
     */
    public String getLicenseSerial() {
        // Null when there is no state or when the state has no license.
        LicensingState licensingState = state.get();
        if (licensingState == null) {
            return null;
        }
        ProductLicense license = licensingState.getLicense();
        return license != null ? license.getUuid() : null;
    }

    /**
     * Returns whether licenseService is installed
     * 
     * @return
     */
    public boolean hasLicense() {
        LicensingState licensingState = state.get();
        if (licensingState == null) {
            return false;
        }
        return licensingState.getLicense() != null;
    }

    /**
     * Returns support info
     * 
     * @return
     */
    public SupportData getSupportData() {
        // Only the state copy is taken under the lock. Job and allocation support data are
        // gathered afterwards.
        LicensingState stateCopy;
        synchronized (state) {
            stateCopy = LicensingState.copyOf(state.get());
        }
        com.company.product.services.licensing.jobStatus.model.SupportData jobSupportData = licensingJobStatusService.getSupportData();
        com.company.product.services.licensing.allocation.model.SupportData lumSupportData = licensedUnitsManagementService.getSupportData();
        // Add descriptions to the lui in the response
        updateDescriptions(lumSupportData);
        return new SupportData(stateCopy, lumSupportData, jobSupportData);
    }

    /**
     * Lets each hypervisor integration fill in descriptions for identifiers from both the per-host
     * map and the usage list. Each identifier goes to the integration for its own HvType, and a
     * null map or null usage info is skipped.
     */
    private void updateDescriptions(com.company.product.services.licensing.allocation.model.SupportData supportData) {
        IntegrationHolder<LicensingIntegration> integrationMap = integrationLocatorService.getIntegrations(LicensingIntegration.class);
        Map<String, UsedHostInfo> hostInfoMap = supportData.getHostToInfo();
        if (hostInfoMap != null) {
            for (UsedHostInfo usageHostInfo: hostInfoMap.values()) {
                LicensingIntegration integration = integrationMap.get(usageHostInfo.getIdentifier().getHvType());
                integration.updateDescription(usageHostInfo.getIdentifier());
            }
        }
        UsageInfo usageInfo = supportData.getUsageInfo();
        if (usageInfo != null) {
            List<LicensedUnitIdentifier> allIdentifiers = usageInfo.getAllLicensedUnitIdentifiers();
            for (LicensedUnitIdentifier lui: allIdentifiers) {
                LicensingIntegration integration = integrationMap.get(lui.getHvType());
                integration.updateDescription(lui);
            }
        }
    }

    /**
     * Checks whether job is in offending state
     * 
     * @param job
     * @return
     * @throws LicensingJobStatusServiceException
     */
    public boolean isOffending(Job job) throws LicensingJobStatusServiceException {
        // A job with no licensing status counts as not offending.
        LicensingJobStatus status = licensingJobStatusService.getFor(job);
        return status != null && status.isInOffendingState();
    }

    /**
     * Usage is totalled across all tenants only when tid is null and the context is the master
     * tenant. Otherwise the per-tenant counters are read for tid, even when tid is null. Example:
     * the master with tid null sums the sockets of every tenant.
     */
    public ResourceUsageSummaryResponse getResourceUsageSummary(@N String tid) {
        synchronized (state) {
            boolean isMasterTenant = tid == null && isMasterTenant();

            int sockets = isMasterTenant ? licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(SOCKET)
                                        : licensedUnitsManagementService.getUsedSocketCount(tid, null);
            int vms = isMasterTenant ? licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(VM)
                                    : licensedUnitsManagementService.getUsedVmCount(tid);
            int socketsForRtr = isMasterTenant ? licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(SOCKET_FOR_RTR)
                                        : licensedUnitsManagementService.getUsedSocketCountForRtr(tid, null);
            int vmsForRtr = isMasterTenant ? licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(VM_FOR_RTR)
                                    : licensedUnitsManagementService.getUsedVmCountForRtr(tid);
            int ec2InstanceCount = isMasterTenant ? licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(EC2_INSTANCE)
                                             : licensedUnitsManagementService.getUsedEc2InstanceCount(tid);
            int physicalServerCount = isMasterTenant ? licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(PHYSICAL_SERVER)
                                        : licensedUnitsManagementService.getUsedPhysicalServerCount(tid);
            int physicalWorkstationCount = isMasterTenant ? licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(PHYSICAL_WORKSTATION)
                                        : licensedUnitsManagementService.getUsedPhysicalWorkstationCount(tid);
            int miscellaneousCount = isMasterTenant ? licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(MISCELLANEOUS)
                                                    : licensedUnitsManagementService.getUsedMiscellaneousCount(tid);
            int office365UserCount = isMasterTenant ? licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(OFFICE365)
                                                    : licensedUnitsManagementService.getUsedOffice365UserCount(tid);
            int oracleDatabaseCount = isMasterTenant ? licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(ORACLE_DB)
                                        : licensedUnitsManagementService.getUsedOracleDatabaseCount(tid);
            int socketsForMonitoring = isMasterTenant ? licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(SOCKET_FOR_MONITORING)
                    : licensedUnitsManagementService.getUsedSocketCountForMonitoring(tid, null);
            int vmsForMonitoring = isMasterTenant ? licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(VM_FOR_MONITORING)
                    : licensedUnitsManagementService.getUsedVmCountForMonitoring(tid);

            // NAS usage is a long size read by its own calls rather than through a unit type.
            long totalNasSize = isMasterTenant ? licensedUnitsManagementService.getUsedNasCountAcrossAllTenants()
                                                    : licensedUnitsManagementService.getUsedNasCount(tid);
            ResourceUsageSummaryResponse response = new ResourceUsageSummaryResponse(
                                                    /* vms */ vms,
                                                    /* sockets */ sockets,
                                                    /* ec2Instances */ ec2InstanceCount,
                                                    /* physicalServers */ physicalServerCount,
                                                    /* physicalWorkstations */ physicalWorkstationCount,
                                                    /* miscellaneous */ miscellaneousCount,
                                                    /* office365User */ office365UserCount,
                                                    /* oracleDatabase */ oracleDatabaseCount,
                                                    totalNasSize,
                                                    vmsForRtr, socketsForRtr, vmsForMonitoring, socketsForMonitoring
                                                    );
            return response;
        }
    }

    /**
     * Adds the whole-unit categories directly and converts workstations and NAS size through
     * LicensingUtils. Sockets, user counts, miscellaneous units and the Rtr and monitoring figures
     * are not part of this total.
     */
    public int getTotalUsedWorkloads(@N String tid) {
        ResourceUsageSummaryResponse usageInfo = getResourceUsageSummary(tid);
        int totalUsedWorkloads = usageInfo.getVms() + usageInfo.getEc2Instances() + usageInfo.getPhysicalServers() + usageInfo.getOracleDatabases() +
                                 LicensingUtils.convertPhysicalWorkstationsToWorkloads(usageInfo.getPhysicalWorkstations())+
                                 LicensingUtils.convertNasToWorkloads(usageInfo.getTotalNasSize(), true);

        return totalUsedWorkloads;
    }

    /**
     * Per-tenant usage may exclude one job. The three host info maps are requested without tid or
     * job, so they are the same for any arguments.
     */
    public ResourceUsageDetailsResponse getResourceUsageDetails(@N String tid, @N Long excludedJobId) {
        synchronized (state) {
            ResourceUsageResponse usage = licensedUnitsManagementService.getResourceUsage(tid, excludedJobId);
            Map<String, Integer> usedHostsInfo = licensedUnitsManagementService.getUsedHostsInfo();
            Map<String, Integer> rtrUsedHostsInfo = licensedUnitsManagementService.getUsedHostsInfoForRtr();
            Map<String, Integer> monitoringUsedHostsInfo = licensedUnitsManagementService.getUsedHostsInfoForMonitoring();
            ResourceUsageDetailsResponse response = new ResourceUsageDetailsResponse(
                    usage.getUsedHosts(), usage.getUsedTenantHosts(), usage.getUsedVms(), usage.getUsedEc2Instances(), usage.getUsedPhysicalServers(),
                    usage.getUsedPhysicalWorkstations(), usage.getUsedOffice365Users(),  usage.getUsedOracleDatabases(), usage.getUsedTotalNasSize(),
                    usedHostsInfo,
                    usage.getUsedHostsForRtr(), usage.getUsedTenantHostsForRtr(), usage.getUsedVmsForRtr(), rtrUsedHostsInfo,
                    usage.getUsedHostsForMonitoring(), usage.getUsedTenantHostsForMonitoring(), usage.getUsedVmsForMonitoring(), monitoringUsedHostsInfo
            );
            return response;
        }
    }

    /**
     * Opens the license file, raising LicenseCannotBeInstalledAlarm when that fails, and installs
     * it with the full checks. The finally block deletes the file when requested, whether or not
     * the install succeeded.
     */
    private void doInstallLicenseFromFile(InstallLicenseRequest request) throws LicensingServiceException {
        try {
            alerter.l7info("services.licensing.installing.new.file", request.getLicenseFile().getAbsolutePath());
            ProductLicense productLicense;
            try {
                productLicense = licenseService.open(request.getLicenseFile());
            } catch (LicenseServiceException e) {
                alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new LicenseCannotBeInstalledAlarm());
                throw e;
            }
            installProductLicense(productLicense);
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        } finally {
            if (request.isRemoveFileWhenDone()) {
                FileUtils.deleteQuietly(request.getLicenseFile());
            }
        }
    }

    /**
     * Used by the grace-period rollback. The resolved type and identity are logged, then
     * installProductLicense runs with the given skip flag and with trial reinstall refused.
     */
    private void doInstallExistingLicense(ProductLicense productLicense,
                                          boolean skipCheckAllocation) throws LicensingServiceException {
        try {
            LicensingConstants.TYPE type = LicensingUtils.resolveType(productLicense.getRawType(), productLicense.getProperties());
            alerter.l7info("services.licensing.installing.existing", type,
                           productLicense.getProductVersion(),
                           productLicense.getPurpose(),
                           productLicense.getVendor(),
                           productLicense.getOwnerName(),
                           productLicense.getUuid());
            installProductLicense(productLicense, skipCheckAllocation, false);
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Installs product licenseService
     * 
     * @param productLicense
     * @throws LicensingServiceException
     */
    public void installProductLicense(ProductLicense productLicense) throws LicensingServiceException {
        // Default install: allocation is checked and a trial license cannot be installed again.
        installProductLicense(productLicense, false, false);
    }

    /**
     * Installs product licenseService
     * 
     * @param productLicense
     * @throws LicensingServiceException
     */
    public void installProductLicense(ProductLicense productLicense, boolean skipCheckAllocation, boolean allowTrialLicenseReinstall)
            throws LicensingServiceException {
        // The validate, install and reload sequence runs under the lock because tenant allocations
        // are recomputed from the state being replaced. Only the final events and the log line run
        // after the lock is released. Every failure, including those rethrown after their alarm,
        // reaches the outer catch and is wrapped.
        try {
            // Should be synchronized because we will modify tenant units
            // dependently on updated state
            ProductLicense activeProductLicense;
            synchronized (state) {
                LicensingState currentState = state.get();
                Map<String, AllocationInfo> newAllocationInfo = null;
                AllocationInfo currentAllocationInfo = null;
                LIMIT_MODE newLimitMode = null;
                try {
                    // Validate license before installation
                    licenseService.validate(productLicense);
                    // Check won't lead to over allocation, and get new info for the new limit type
                    Map<String, String> properties = productLicense.getProperties();
                    String newLimitModeStr = properties.get(TARGET_LIMIT_MODE.toString());
                    // No target limit mode property means SOCKET. A value that is not a LIMIT_MODE
                    // name makes Enum.valueOf throw IllegalArgumentException. No inner catch
                    // handles it, so the outer catch wraps it without raising an alarm.
                    newLimitMode = newLimitModeStr == null ? LIMIT_MODE.SOCKET : Enum.valueOf(LIMIT_MODE.class, newLimitModeStr);
                    // The compatibility and allocation checks apply only when an active license
                    // with loaded state is being replaced, so a first install skips them.
                    if (licenseService.hasActiveProductLicense() && currentState != null) {
                        // When the current state asks for it, a workload license may only be
                        // replaced by another workload license.
                        if (currentState.shouldEnforceWorkloadCompatibility() && currentState.isWorkloadLicense()) {
                            assertWorkloadLicense(properties);
                        }
                        if (!skipCheckAllocation) {
                            // When the limit mode changes under multitenancy, used units are
                            // counted again per tenant in the new mode. These counts later become
                            // each tenant's allocation and are reported in
                            // TenantAllocationCorrectedEvent. Example: moving from SOCKET to VM
                            // turns each tenant's socket allocation into its current VM usage.
                            if (currentState.getLicenseUnitLimitType() != newLimitMode && isMultitenancyModeEnabled()) {
                                Map<String, TenantInfo> tenants = multitenancyInfoService.getTenants();
                                newAllocationInfo = new HashMap<String, AllocationInfo>(tenants.size());
                                // Expect to return 0 in case no limits were set
                                currentAllocationInfo = licensedUnitsManagementService.getUsedUnitCountTotal(newLimitMode);
                                for (String tid : tenants.keySet()) {
                                    newAllocationInfo.put(tid, licensedUnitsManagementService.getUsedUnitCount(tid, newLimitMode));
                                }
                                checkAllocationPossible(newLimitMode, currentAllocationInfo, properties);
                            } else {
                                // When the mode stays the same, multitenancy compares allocated
                                // totals with the new limits, while single tenancy compares actual
                                // usage.
                                currentAllocationInfo = isMultitenancyModeEnabled()
                                                        ? licensedUnitsManagementService.getAllocatedUnitTotal(newLimitMode)
                                                        : licensedUnitsManagementService.getUsedUnitCountTotal(newLimitMode);
                                checkAllocationPossible(newLimitMode, currentAllocationInfo, properties);
                            }
                        }
                    }
                } catch (WrongLicenseVersionException e) {
                    // Each known failure raises its own alarm and is rethrown unchanged, and the
                    // outer catch then wraps it.
                    alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new WrongLicenseVersionAlarm(e.getLicenseVersion()));
                    throw e;
                } catch (LicenseUsageLimitsExceededException e) {
                    alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new LicenseHasNotEnoughUnitsAlarm(e.getProtectedItemInfos()));
                    throw e;
                } catch (MtLicenseProhibitedException e) {
                    alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new LicenseTypeCannotBeInstalledInMtAlarm());
                    throw e;
                } catch (InvalidMedException e) {
                    alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new LicenseHasInvalidMedAlarm(brandingResolver));
                    throw e;
                } catch (LicenseServiceException e) {
                    alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new LicenseCannotBeInstalledAlarm());
                    throw e;
                } catch (IncompatibleLicenseInstallException e) {
                    alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new LicenseIncompatibleAlarm(brandingResolver));
                    throw e;
                }

                // Install
                try {
                    // allowTrialLicenseReinstall is passed through. A refused trial or an already
                    // active license raises its alarm and aborts before any state change.
                    licenseService.install(productLicense, allowTrialLicenseReinstall);
                } catch (TrialAlreadyExistsException e) {
                    alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new TrialLicenseCannotBeReinstalledAlarm(brandingResolver));
                    throw e;
                } catch (AlreadyActiveException e) {
                    alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new LicenseAlreadyActiveAlarm());
                    throw e;
                }
                // Find new
                activeProductLicense = licenseService.getActiveProductLicense();
                // Get active product license and load new state from it
                // Depending on tenancy we will construct different states
                License activeLicense = licenseService.getActiveLicense();
                LicensingState loadedState;
                // For the master, the new state comes from the hive plus the new license's time
                // worked, and the restore counter is kept. notifiedExpiresDays is reset so
                // day-count events start over. Child tenants build their state from the license
                // alone.
                if (isMasterTenant()) {
                    HiveLicensingState hiveState = hive.load();
                    loadedState = loadStateOperation.loadFromHive(hiveState, activeProductLicense, activeLicense.getTimeWorked());
                    loadedState.updateRestoreCounter(hiveState.getRestoreCounter());
                    notifiedExpiresDays = NO_DATA;
                } else {
                    loadedState = loadStateOperation.loadFromHive(null, activeProductLicense, null);
                }

                // And apply
                state.set(loadedState);
                // persistState stores the state just set, and persistLicenseInfo updates the
                // maintenance end and uuid settings for the master.
                persistState(loadedState);
                persistLicenseInfo(loadedState);
                // Expiry, maintenance, incompatibility, grace and free-usage alarms from the
                // previous license are dismissed in one call once the new state is set.
                alerter.dismissAlarmsWithName(
                        LicenseHasExpiredAlarm.class,
                        LicenseWillExpireAlarm.class,
                        MaintenanceHasEndedAlarm.class,
                        MaintenanceWillEndAlarm.class,
                        MaintenanceAndSubscriptionHasEndedAlarm.class,
                        MaintenanceAndSubscriptionWillEndAlarm.class,
                        LicenseCannotBeUsedAlarm.class,
                        LicenseHasChangedAlarm.class,
                        LicenseIncompatibleAlarm.class,
                        LicenseExpiredAndGracePeriodActivatedAlarm.class,
                        EventMisc2.class,
                        EventMisc1.class);

                // In single tenancy the compliance checks are queued, not run inline. Under
                // multitenancy each enabled local tenant gets its allocation rewritten, and its
                // license rebuilt and state reloaded when it is enabled. A failure for one tenant
                // is logged and the loop goes on.
                if (!isMultitenancyModeEnabled()) {
                    runCheckAllLicenseCompliance();
                } else {
                    Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalTenants();
                    for (String tid : enabledTenants.keySet()) {
                        AllocationInfo newAllocationInfoForTenant = null;
                        if (newAllocationInfo != null) {
                            newAllocationInfoForTenant = newAllocationInfo.get(tid);
                        }
                        // Tenants missing from the converted map, or every tenant when no mode
                        // change happened, keep their current allocation, which is written back
                        // unchanged.
                        if (newAllocationInfoForTenant == null) {
                            newAllocationInfoForTenant = licensedUnitsManagementService.getAllocatedUnits(tid);
                        }
                        try {
                            licensedUnitsManagementService.setAllocatedUnits(tid, newAllocationInfoForTenant);
                            // The allocation is written even when isEnabled(tid) is false; only
                            // the license rebuild, reload and event depend on it.
                            if (isEnabled(tid)) {
                                installTenantLicense(tid, newAllocationInfoForTenant);
                                reloadTenantState(tid, true);
                                alerter.eventInfo(EventConstants.SOURCE.LICENSING, new NewLicenseInstalledEvent(tid, getProductLicense(tid)));
                            }
                        } catch (Throwable t) {
                            alerter.error(t);
                        }
                    }
                }
                // A converted allocation is announced both as an event carrying the new per-tenant
                // counts and as a warning alarm.
                if (newAllocationInfo != null) {
                    alerter.eventInfo(EventConstants.SOURCE.LICENSING, new TenantAllocationCorrectedEvent(newAllocationInfo));
                    alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new TenantAllocationConvertedAlarm());
                }
            }
            // Sent after the lock is released. LimitedModeExit goes out on every successful
            // install, and the install event names the tenant in context.
            alerter.eventInfo(EventConstants.SOURCE.LICENSING, new LimitedModeExit());
            alerter.eventInfo(EventConstants.SOURCE.LICENSING,
                    new NewLicenseInstalledEvent(create().getTenantIdentifier(), activeProductLicense));
            // getLicenseInfo takes the lock again here and reports the new state.
            alerter.l7info("services.licensing.install.msg", String.valueOf(activeProductLicense), String.valueOf(getLicenseInfo()));
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

	/**
	 * Rejects the new license when isWorkloadLicense2 finds that its properties do not describe a
	 * workload license.
	 */
	private void assertWorkloadLicense(Map<String, String> properties) throws IncompatibleLicenseInstallException {
		if (!isWorkloadLicense2(properties)) {
		    throw new IncompatibleLicenseInstallException();
		}
	}

    /**
     * Compares current allocation or usage with the new license's limits. An absent limit property
     * means no limit and never fails, while a non-numeric one throws NumberFormatException. Every
     * nonzero allocation goes into the report even when it fits. All limits are checked before one
     * exception carries the whole list.
     */
    private void checkAllocationPossible(LIMIT_MODE newLimitMode, AllocationInfo allocationInfo, Map<String, String> properties)
            throws LicenseUsageLimitsExceededException {
        String newSocketLimitStr = properties.get(SOCKET_COUNT.toString());
        String newVmLimitStr = properties.get(VM_COUNT.toString());

        String newSocketLimitForRtrStr = properties.get(SOCKET_COUNT_FOR_RTR.toString());
        String newVmLimitForRtrStr = properties.get(VM_COUNT_FOR_RTR.toString());

        String newSocketLimitForMonitoringStr = properties.get(SOCKET_COUNT_FOR_MONITORING.toString());
        String newVmLimitForMonitoringStr = properties.get(VM_COUNT_FOR_MONITORING.toString());

        String newEc2InstanceLimitStr = properties.get(EC2_INSTANCE_COUNT.toString());
        String newPhysicalServerLimitStr = properties.get(PHYSICAL_SERVER_COUNT.toString());
        String newPhysicalWorkstationLimitStr = properties.get(PHYSICAL_WORKSTATION_COUNT.toString());
        String newOffice365UserLimitStr = properties.get(OFFICE365_USER_COUNT.toString());
        String newOracleDatabaseLimitStr = properties.get(ORACLE_DATABASE_COUNT.toString());
        String newFileShareLimitStr = properties.get(TOTAL_NAS_SIZE.toString());

        Integer newSocketLimit = newSocketLimitStr == null ? null : Integer.valueOf(newSocketLimitStr);
        Integer newVmLimit = newVmLimitStr == null ? null : Integer.valueOf(newVmLimitStr);

        Integer newSocketLimitForRtr = newSocketLimitForRtrStr == null ? null : Integer.valueOf(newSocketLimitForRtrStr);
        Integer newVmLimitForRtr = newVmLimitForRtrStr == null ? null : Integer.valueOf(newVmLimitForRtrStr);

        Integer newSocketLimitForMonitoring = newSocketLimitForMonitoringStr == null ? null : Integer.valueOf(newSocketLimitForMonitoringStr);
        Integer newVmLimitForMonitoring = newVmLimitForMonitoringStr == null ? null : Integer.valueOf(newVmLimitForMonitoringStr);


        Integer newEc2InstanceLimit = newEc2InstanceLimitStr == null ? null : Integer.valueOf(newEc2InstanceLimitStr);
        Integer newPhysicalServerLimit = newPhysicalServerLimitStr == null ? null : Integer.valueOf(newPhysicalServerLimitStr);
        Integer newPhysicalWorkstationLimit = newPhysicalWorkstationLimitStr == null ? null : Integer.valueOf(newPhysicalWorkstationLimitStr);
        Integer newOffice365UserLimit = newOffice365UserLimitStr == null ? null : Integer.valueOf(newOffice365UserLimitStr);
        Integer newOracleDatabaseLimit = newOracleDatabaseLimitStr == null ? null : Integer.valueOf(newOracleDatabaseLimitStr);
        Long newFileShareLimit = newFileShareLimitStr == null ? null : Long.valueOf(newFileShareLimitStr);

        // The workload-or-not decision uses only the new license's limit mode and limits, not the
        // current license.
        boolean isWorkloadLicense = LicensingUtils.isWorkloadLicense(newLimitMode, newVmLimit, newEc2InstanceLimit,
                                                                     newPhysicalServerLimit, newPhysicalWorkstationLimit,
                                                                     newOracleDatabaseLimit, newFileShareLimit
        );

        boolean isExceedLimitUsage = false;
        List<ProtectedUsageLimitInfo> protectedUsageLimitInfos = new ArrayList<>();
        // Workload licenses use the VM_COUNT value as the workload limit. Example: limit 50 with
        // 60 allocated workloads exceeds it, and an absent limit never does.
        if (isWorkloadLicense) {
            //Check vm limit
            Integer newWorkloadLimit = newVmLimit;
            Integer workloadAllocated = allocationInfo.getAllocatedWorkloads();
            collectProtectedUsageLimit(protectedUsageLimitInfos, newWorkloadLimit, workloadAllocated, UNIT_TYPE.WORKLOAD);
            if (newWorkloadLimit != null && workloadAllocated > newWorkloadLimit) {
                isExceedLimitUsage = true;
            }
            //Check vm for rtr limit
            Integer newWorkloadLimitForRtr = newVmLimitForRtr;
            Integer workloadAllocatedForRtr = allocationInfo.getAllocatedWorkloadsForRtr();
            collectProtectedUsageLimit(protectedUsageLimitInfos, newWorkloadLimitForRtr, workloadAllocatedForRtr, UNIT_TYPE.WORKLOAD_FOR_RTR);
            if (newWorkloadLimitForRtr != null && workloadAllocatedForRtr > newWorkloadLimitForRtr) {
                isExceedLimitUsage = true;
            }

            //Check vm for monitoring limit
            Integer newWorkloadLimitForMonitoring = newVmLimitForMonitoring;
            Integer workloadAllocatedForMonitoring = allocationInfo.getAllocatedWorkloadsForMonitoring();
            collectProtectedUsageLimit(protectedUsageLimitInfos, newWorkloadLimitForMonitoring, workloadAllocatedForMonitoring, UNIT_TYPE.WORKLOAD_FOR_MONITORING);
            if (newWorkloadLimitForMonitoring != null && workloadAllocatedForMonitoring > newWorkloadLimitForMonitoring) {
                isExceedLimitUsage = true;
            }
        } else {
            // For other licenses, SOCKET and VM modes each check their main, Rtr and monitoring
            // limits against getAllocated and its Rtr and monitoring counterparts. Any other mode
            // throws FeatureNotSupportedException.
            switch (newLimitMode) {
                case SOCKET: {
                    // Check socket limit
                    collectProtectedUsageLimit(protectedUsageLimitInfos, newSocketLimit, allocationInfo.getAllocated(), UNIT_TYPE.SOCKET);
                    if (newSocketLimit != null && allocationInfo.getAllocated() > newSocketLimit) {
                        isExceedLimitUsage = true;
                    }

                    //Check socket for rtr limit
                    collectProtectedUsageLimit(protectedUsageLimitInfos, newSocketLimitForRtr, allocationInfo.getAllocatedForRtr(), UNIT_TYPE.SOCKET_FOR_RTR);
                    if (newSocketLimitForRtr != null && allocationInfo.getAllocatedForRtr() > newSocketLimitForRtr) {
                        isExceedLimitUsage = true;
                    }

                    //Check socket for monitoring limit
                    collectProtectedUsageLimit(protectedUsageLimitInfos, newSocketLimitForMonitoring, allocationInfo.getAllocatedForMonitoring(), UNIT_TYPE.SOCKET_FOR_MONITORING);
                    if (newSocketLimitForMonitoring != null && allocationInfo.getAllocatedForMonitoring() > newSocketLimitForMonitoring) {
                        isExceedLimitUsage = true;
                    }
                    break;
                }
                case VM: {
                    // Check vm limit
                    collectProtectedUsageLimit(protectedUsageLimitInfos, newVmLimit, allocationInfo.getAllocated(), UNIT_TYPE.VM);
                    if (newVmLimit != null && allocationInfo.getAllocated() > newVmLimit) {
                        isExceedLimitUsage = true;
                    }

                    //Check vm for rtr limit
                    collectProtectedUsageLimit(protectedUsageLimitInfos, newVmLimitForRtr, allocationInfo.getAllocatedForRtr(), UNIT_TYPE.VM_FOR_RTR);
                    if (newVmLimitForRtr != null && allocationInfo.getAllocatedForRtr() > newVmLimitForRtr) {
                        isExceedLimitUsage = true;
                    }

                    //Check vm for monitoring limit
                    collectProtectedUsageLimit(protectedUsageLimitInfos, newVmLimitForMonitoring, allocationInfo.getAllocatedForMonitoring(), UNIT_TYPE.VM_FOR_MONITORING);
                    if (newVmLimitForMonitoring != null && allocationInfo.getAllocatedForMonitoring() > newVmLimitForMonitoring) {
                        isExceedLimitUsage = true;
                    }
                    break;
                }
                default: {
                    throw new FeatureNotSupportedException();
                }
            }

            // Check EC2-instance limit
            collectProtectedUsageLimit(protectedUsageLimitInfos, newEc2InstanceLimit, allocationInfo.getAllocatedEc2Instances(), UNIT_TYPE.EC2_INSTANCES);
            // These per-category checks run only for non-workload licenses; the workload branch
            // checks only its three pooled limits.
            if (newEc2InstanceLimit != null && allocationInfo.getAllocatedEc2Instances() > newEc2InstanceLimit) {
                isExceedLimitUsage = true;
            }

            // Check Physical Servers limit
            collectProtectedUsageLimit(protectedUsageLimitInfos, newPhysicalServerLimit, allocationInfo.getAllocatedPhysicalServers(),
                    UNIT_TYPE.PHYSICAL_SERVERS);
            if (newPhysicalServerLimit != null && allocationInfo.getAllocatedPhysicalServers() > newPhysicalServerLimit) {
                isExceedLimitUsage = true;
            }

            // Check Physical Workstations limit
            collectProtectedUsageLimit(protectedUsageLimitInfos, newPhysicalWorkstationLimit, allocationInfo.getAllocatedPhysicalWorkstations(),
                    UNIT_TYPE.PHYSICAL_WORKSTATIONS);
            if (newPhysicalWorkstationLimit != null && allocationInfo.getAllocatedPhysicalWorkstations() > newPhysicalWorkstationLimit) {
                isExceedLimitUsage = true;
            }

            // Check Oracle Databases limit
            collectProtectedUsageLimit(protectedUsageLimitInfos, newOracleDatabaseLimit, allocationInfo.getAllocatedOracleDatabases(), UNIT_TYPE.ORACLE_DATABASES);
            if (newOracleDatabaseLimit != null && allocationInfo.getAllocatedOracleDatabases() > newOracleDatabaseLimit) {
                isExceedLimitUsage = true;
            }
        }

        // Check Office 365 Users limit
        collectProtectedUsageLimit(protectedUsageLimitInfos, newOffice365UserLimit, allocationInfo.getAllocatedOffice365Users(), UNIT_TYPE.OFFICE365_USERS);
        // The user limit is checked for both license kinds, just as installTenantLicense keeps
        // user units out of the workload fold.
        if (newOffice365UserLimit != null && allocationInfo.getAllocatedOffice365Users() > newOffice365UserLimit) {
            isExceedLimitUsage = true;
        }

        // Thrown once after all checks, so the alarm can list every category.
        if (isExceedLimitUsage) {
            throw new LicenseUsageLimitsExceededException(protectedUsageLimitInfos);
        }
    }

    /**
     * Asserts that second license is available, tries to install it and removes from the system
     * 
     * @throws LicensingServiceException
     */
    public void tryFullFunctionality() throws LicensingServiceException {
        // Installs the second license kept in settings with the full checks. Only after success is
        // the stored content cleared and the try-full flag set to true, so a failed install leaves
        // both settings unchanged.
        try {
            // Trying for second if available
            ProductLicense productLicense = getSecondLicense();
            if (productLicense == null) {
                throw new LicensingServiceException(Lang.get("services.licensing.try.full.functionality.no.license"));
            }
            installProductLicense(productLicense);

            settingsService.setValueSilent("system.licensing.try.full.license.content", null);
            settingsService.setValue("system.licensing.try.full.license.flag", TRUE.toString());
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Gets the second license
     * 
     * @return
     * @throws Exception
     */
    private ProductLicense getSecondLicense() throws Exception {
        // The setting holds the license as Base64 text, which is decoded and passed to
        // licenseService.deserialize. Without the setting the result is null.
        String license = settingsService.getValue("system.licensing.try.full.license.content");
        if (license == null) {
            return null;
        }
        byte[] bytes = license.getBytes(UTF_8);
        return licenseService.deserialize(Base64.decodeBase64(bytes));
    }

    /**
     * Installs the inactive trial license, once per product version
     *
     * @throws LicensingServiceException
     * @throws SettingServiceException
     */
    public void tryAllFeatures() throws LicensingServiceException, SettingServiceException {
        // Allowed once per product version. The already-used check throws before the try, so that
        // exception is not wrapped a second time. The trial comes from the database first and from
        // settings second. It is installed with trial reinstall allowed, and the current short
        // version is recorded only after success.
        if (isTryAllFeaturesActivated()) {
            throw new LicensingServiceException(Lang.get("services.licensing.try.all.features.used"));
        }
        try {
            // Look for an inactive trial license in the database
            Optional<ProductLicense> inactiveTrialLicense = licenseService.getInactiveTrialProductLicenseFromDatabase();
            // Fall back to the license stored in the settings
            if (!inactiveTrialLicense.isPresent()) {
                Optional<ProductLicense> inactiveTrialLicenseOptional = getTrialProductLicenseFromSettingDatabase();
                if (!inactiveTrialLicenseOptional.isPresent()) {
                    throw new LicensingServiceException(Lang.get("services.licensing.try.all.features.no.license"));
                }
                inactiveTrialLicense = inactiveTrialLicenseOptional;
            }
            installProductLicense(inactiveTrialLicense.get(), false, true);
            String productVersion = VersionService.getProductVersion().getShortVersion();
            settingsService.setValue("system.licensing.try.all.features.version", productVersion);
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Same Base64 format as getSecondLicense, under the try-all-features key. Returns empty when
     * the setting is absent.
     */
    Optional<ProductLicense> getTrialProductLicenseFromSettingDatabase() throws SettingServiceException, LicensingApiServiceException {
        String license = settingsService.getValue("system.licensing.try.all.features.content");
        if (license == null) {
            return Optional.empty();
        }
        byte[] bytes = license.getBytes(UTF_8);
        ProductLicense productLicense = licenseService.deserialize(Base64.decodeBase64(bytes));
        return Optional.of(productLicense);
    }

    /**
     *  The "try all features" option is available only once for each product version.
     *
     * @return
     */
    public boolean isTryAllFeaturesActivated() throws SettingServiceException {
        // An empty or absent record means the option is still available. Otherwise the recorded
        // version is compared with the current one through VersionComparator.compare with 2 as its
        // third argument, and a result of 0 means it has been used.
        String productVersion = getProductVersion().getShortVersion();
        String tryAllFeatureVersionUsed = settingsService.getValue("system.licensing.try.all.features.version");
        return !isEmpty(tryAllFeatureVersionUsed) && compare(productVersion, tryAllFeatureVersionUsed, 2) == 0;
    }

    /**
     * Used by isTryAllFeaturesActivated; tryAllFeatures reads VersionService directly instead.
     */
    ProductVersion getProductVersion() {
        return VersionService.getProductVersion();
    }

    /**
     * Adds one report entry unless the allocation equals 0. Example: an allocation of 0 is
     * skipped, while 7 with a null limit is listed with null as its new limit.
     */
    private void collectProtectedUsageLimit(List<ProtectedUsageLimitInfo> protectedUsageLimitInfos, Integer newLimit, Integer allocated, UNIT_TYPE unitType) {
        if (!new Integer(0).equals(allocated)) {
            ProtectedUsageLimitInfo protectedInstanceInfo = new ProtectedUsageLimitInfo(allocated, newLimit, unitType);
            protectedUsageLimitInfos.add(protectedInstanceInfo);
        }
    }

    /**
     * Runs license check for all spawned jobs according to newly installed license
     */
    void runCheckAllLicenseCompliance() {
        // Queued as a system task that checks jobs first and monitoring second. A
        // LicensingServiceException from the job check skips the monitoring check and is logged.
        taskExecutorService.queue(Lang.get("services.licensing.task.all.check"), createSystem(), factory -> {
            try {
                checkAllJobsForLicenseComplianceOperation.run(state);
                checkMonitoringLicenseCompliance();
            } catch (LicensingServiceException e) {
                alerter.error(e);
            }
        });
    }

    /**
     * Called from periodic job to track working time
     */
    void runPeriodicCheck() {
        // Work time is measured from System.nanoTime differences, which do not follow wall-clock
        // changes. Example: calls 60 s apart give elapsedNanos 60,000,000,000 and add 60,000 ms
        // for each enabled tenant. lastNanoTime is moved before the accounting, so no interval is
        // counted twice.
        long currentNanos = System.nanoTime();
        long elapsedNanos = currentNanos - lastNanoTime;
        long elapsedSinceStartNanos = currentNanos - dailyCheckReferenceTime;
        lastNanoTime = currentNanos;
        accountElapsedTime(elapsedNanos);
        // Once a day run the compliance check for all enabled tenants
        try {
            // The daily threshold is 86,400,000 ms, that is 24 × 60 × 60 × 1000. The reference
            // moves only when the check fires, so it runs on the first call after each full day. A
            // failure is logged and does not stop the periodic call.
            if (elapsedSinceStartNanos / 1000000L > 86400000L) {
                alerter.l7info("services.licensing.daily.check");
                dailyCheckReferenceTime = currentNanos;
                checkAllJobsLicenseComplianceForAllEnabledTenants();
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Public API
     */
    public void runCheckAllJobsForAllEnabledTenants() {
        // Queues the all-tenant job and monitoring scan as a system task and returns at once.
        taskExecutorService.queue(Lang.get("services.licensing.task.all.check.all.tenants.job"), createSystem(), factory ->
                checkAllJobsLicenseComplianceForAllEnabledTenants());
    }

    private void checkAllJobsLicenseComplianceForAllEnabledTenants() {
        // Includes the master tenant. Each tenant's jobs and monitoring are checked as system for
        // that tenant.
        for (String tid : multitenancyInfoService.getEnabledTenantsWithMaster().keySet()) {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    checkAllJobsForLicenseComplianceOperation.run(state);
                    checkMonitoringLicenseCompliance();
                    return null;
                }
            }.runAsSystemNoException(tid);
        }
    }

    public void updateLimitedModeForAllEnabledTenants() {
        // Uses the enabled local tenants rather than the with-master set. It refreshes limited
        // mode properties on each tenant's state, then reruns that tenant's job and monitoring
        // checks.
        for (String tid : multitenancyInfoService.getEnabledLocalTenants().keySet()) {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    state.get().updateLimitedModeProps(true);
                    checkAllJobsForLicenseComplianceOperation.run(state);
                    checkMonitoringLicenseCompliance();
                    return null;
                }
            }.runAsSystemNoException(tid);
        }
    }

    public void checkAllJobsLicenseCompliance() throws LicensingServiceException {
        // Runs the job scan synchronously, in the caller's context.
        checkAllJobsForLicenseComplianceOperation.run(state);
    }

    public void checkAndUpdateJobUsage(Long jobId) throws LicensingServiceException {
        // Updates usage for a single job against the current state holder.
        checkJobForLicenseComplianceOperation.checkAndUpdateJobUsage(jobId, state);
    }

    public void checkJobLicenseCompliance(Long jobId) {
        // Queued: this job's usage is updated first, then all jobs and monitoring are checked
        // again. Each step catches its own errors, so a failure in the first does not skip the
        // second.
        taskExecutorService.queue(Lang.get("services.licensing.task.job.check"), createSystem(), factory -> {
            try {
                checkAndUpdateJobUsage(jobId);
            } catch (LicensingServiceException e) {
                alerter.error(e);
            }

            try {
                checkAllJobsLicenseCompliance();
                checkMonitoringLicenseCompliance();
            } catch (LicensingServiceException e) {
                alerter.error(e);
            }
        });
    }

    /**
     * Adds elapsed time to the working time of every enabled tenant
     * 
     * @param elapsedNanos
     */
    public void accountElapsedTime(final long elapsedNanos) {
        // Zero or negative elapsed time is logged and ignored. Nanoseconds become milliseconds by
        // integer division, which drops the remainder on each call: 1,999,999 ns adds 1 ms.
        if (elapsedNanos > 0) {
            for (String tid : multitenancyInfoService.getEnabledTenantsWithMaster().keySet()) {
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        addElapsedWorkTime(elapsedNanos / 1000000L);
                        return null;
                    }
                }.runAsSystemNoException(tid);
            }
        } else {
            alerter.l7info("services.licensing.negative.nanotime");
        }
    }

    /**
     * add elapsed time
     */
    private void addElapsedWorkTime(long addMilliseconds) throws LicensingServiceException {
        // Under the lock, advances time worked and re-evaluates every time-based mode for the
        // state in context. Does nothing when there is no state, and wraps any error in
        // LicensingServiceException.
        try {
            synchronized (state) {
                if (state.get() == null) {
                    return;
                }
                // Relative time is the stored milliseconds plus this interval.
                long relativeWorkTime = state.get().getTimeWorkedMillis() + addMilliseconds;
                // If license specifies install date, then use absolute
                // time
                DateTime now = getCurrentDatetime();
                // Absolute time is the whole seconds since the license install date, in ms, or -1
                // when no license is installed.
                long absoluteWorkTime = state.get().hasLicenseInstalled() ? Seconds.secondsBetween(state.get().getLicenseInstallDate(), now)
                                .getSeconds() * 1000L : -1;
                // Example: relative 10,000 ms and absolute 9,500 give 10,500 ≥ 10,000, so absolute
                // wins; absolute 8,000 gives 9,000 < 10,000, so relative wins. An absolute value
                // at or ahead of the relative one always wins.
                long workTime = 0L;
                // Use the absolute work time unless it lags behind the relative
                // one by more than a second
                if (absoluteWorkTime >= 0L && (absoluteWorkTime + 1000L) >= relativeWorkTime) {
                    workTime = absoluteWorkTime;
                } else {
                    workTime = relativeWorkTime;
                }

                // Work time updated, so we should recalculate limited mode
                state.get().updateWorkingTime(workTime);
                // Runs after updateWorkingTime, so the limited mode properties are refreshed
                // against the new work time.
                state.get().updateLimitedModeProps(state.get().isLimitedMode());
                // A true result is treated as entering subscription limited mode. It is logged,
                // and jobs and monitoring are checked again at once, still inside the lock.
                if (state.get().updatePerpetualWithSubscriptionLimitedModeProps(state.get().isPerpetualWithSubscriptionLimitedMode())) {
                    alerter.l7info("services.licensing.subscription.limited.mode.enter");
                    // re-check job immediately
                    checkAllJobsForLicenseComplianceOperation.run(state);
                    checkMonitoringLicenseCompliance();
                }
                // Persist to DB
                licenseService.updateTimeWorkedForActiveLicense(workTime);
                // Expiration checks run in the master tenant only
                if (isMasterTenant()) {
                    // Expiry, grace, limited mode and maintenance alarms are handled only in the
                    // master tenant. Child tenants still get their time and limited mode updated
                    // above.
                    notifyUsers();
                    // Update grace period and limited mode
                    checkGracePeriodMode(state.get().isGracePeriodMode());
                    checkLimitedMode(state.get().isLimitedMode(), state.get().isInvalidMed());
                    // The maintenance-ended alarm type follows isPerpetualWithSubscription. It is
                    // raised only when none of that type is open, and its will-end counterpart is
                    // dismissed at that moment.
                    if (state.get().isMaintenanceHasEnded()) {
                        Class alarmClass;
                        Class previousAlarmClass;
                        AbstractEvent alarm;
                        if (state.get().isPerpetualWithSubscription()) {
                            alarmClass = MaintenanceAndSubscriptionHasEndedAlarm.class;
                            previousAlarmClass = MaintenanceAndSubscriptionWillEndAlarm.class;
                            alarm = new MaintenanceAndSubscriptionHasEndedAlarm(brandingResolver);
                        } else {
                            alarmClass = MaintenanceHasEndedAlarm.class;
                            previousAlarmClass = MaintenanceWillEndAlarm.class;
                            alarm = new MaintenanceHasEndedAlarm(brandingResolver);
                        }

                        if (!alerter.existNotDismissed(alarmClass)) {
                            alerter.alarmWarning(EventConstants.SOURCE.LICENSING, alarm);
                            alerter.dismissAlarmsWithName(previousAlarmClass);
                        }
                    }
                }

                // check free usage period
                handleEventForMiscellaneous();
                // Free-usage alarms and the hard monitoring limit check run for every tenant
                // state. persistState follows and writes the hive only for the master.
                assertMonitoringViolationLimitCountHardly();
                // Persist state
                persistState(state.get());
            }
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Gets restore counter
     * 
     * @return
     * @throws LicensingServiceException
     */
    public int getRestoreCounter() throws LicensingServiceException {
        // Reads the counter from the hive, not from the loaded state.
        try {
            synchronized (state) {
                HiveLicensingState hiveState = hive.load();
                return hiveState.getRestoreCounter();
            }
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Sets restore counter
     * 
     * @throws LicensingServiceException
     */
    public void setRestoreCounter(int counter) throws LicensingServiceException {
        // Changes the counter on the loaded state and persists it, and does nothing without state.
        // The hive receives it only under persistState's master and installed-license condition.
        try {
            synchronized (state) {
                if (state.get() == null) {
                    return;
                }
                state.get().updateRestoreCounter(counter);
                persistState(state.get());
            }
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Increases restore counter
     * 
     * @throws LicensingServiceException
     */
    void increaseRestoreCounter() throws LicensingServiceException {
        // Increments from the hive value, not from the state's, and persists at once. A negative
        // hive counter leaves everything unchanged. Example: hive counter 2 becomes state counter
        // 3, which is then saved.
        try {
            synchronized (state) {
                if (state.get() == null) {
                    return;
                }

                HiveLicensingState hiveState = hive.load();
                int counter = hiveState.getRestoreCounter();
                if (counter < 0) {
                    return;
                }
                // Update state
                state.get().updateRestoreCounter(++counter);
                // And persist to database, otherwise recovery will make our attempts lost
                persistState(state.get());
            }
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * checks if restore limit reached
     * 
     * @return
     */
    public boolean isRestoreLimitReached() throws LicensingServiceException {
        // No limit property means the limit is never reached. Example: limit 3 with counter 3
        // gives true, and counter 2 gives false.
        Integer restoreLimit = getRestoreLimit();
        int counter = getRestoreCounter();
        return restoreLimit != null && counter >= restoreLimit;
    }

    /**
     * returns restore limit
     */
    public Integer getRestoreLimit() throws LicensingServiceException {
        // Read from the active product license's properties on each call. A non-numeric value
        // fails as a wrapped NumberFormatException.
        try {
            ProductLicense activeLicense = licenseService.getActiveProductLicense();
            String restoreSystemLimitStr = activeLicense.getProperties().get(SELF_BACKUP_RESTORE_LIMIT.toString());
            Integer restoreLimit = restoreSystemLimitStr == null ? null : Integer.valueOf(restoreSystemLimitStr);
            return restoreLimit;
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Checks limited mode
     */
    private void checkLimitedMode(boolean isLimitedActive, boolean isInvalidMed) {
        // Raises the limited mode alarm once per entry, using limitedModeActivated. It sends
        // LicenseCannotBeUsedAlarm when isInvalidMed is set and LicenseHasExpiredAlarm otherwise,
        // plus LimitedModeEnter, and dismisses the grace alarm. Outside limited mode the flag is
        // cleared and both alarms are dismissed on every call. Errors are only logged.
        try {
            if (isLimitedActive) {
                if (!limitedModeActivated) {
                    alerter.alarmError(EventConstants.SOURCE.LICENSING, isInvalidMed ? new LicenseCannotBeUsedAlarm(brandingResolver)
                                                                                 : new LicenseHasExpiredAlarm(brandingResolver));
                    alerter.eventInfo(EventConstants.SOURCE.LICENSING, new LimitedModeEnter());
                    alerter.dismissAlarmsWithName(LicenseExpiredAndGracePeriodActivatedAlarm.class);
                    limitedModeActivated = true;
                }
            } else {
                limitedModeActivated = false;
                alerter.dismissAlarmsWithName(
                        LicenseHasExpiredAlarm.class,
                        LicenseCannotBeUsedAlarm.class
                );
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * On entering the grace period, a TRIAL or PROMO license is rolled back to the previous
     * license, installed without allocation checks, and jobs and monitoring are checked again.
     * Without a rollback, the grace alarm is raised with its end date, the will-expire alarm is
     * dismissed and the flag is set. Leaving the grace period clears the flag and dismisses the
     * grace alarm.
     */
    private void checkGracePeriodMode(boolean isGracePeriodMode) {
        try {
            if (isGracePeriodMode) {
                if (!gracePeriodModeActivated) {
                    // try to roll back to the previous license
                    boolean newLicenseInstalled = false;
                    try {
                        License activeLicense = licenseService.getActiveLicense();
                        if (activeLicense != null && (activeLicense.getType() == TYPE.TRIAL
                                                      || activeLicense.getType() == TYPE.PROMO)) {
                            ProductLicense productLicense = licenseService.findPreviousLicense();
                            if (productLicense != null) {
                                doInstallExistingLicense(productLicense, true);
                                newLicenseInstalled = true;
                                checkAllJobsForLicenseComplianceOperation.run(state);
                                checkMonitoringLicenseCompliance();
                            }
                        } else {
                            alerter.l7info("services.licensing.cannot.rollback.to.previous", String.valueOf(activeLicense));
                        }
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                    // no other license installed
                    if (!newLicenseInstalled) {
                        // The flag is set only while grace time remains, so with 0 or less left
                        // this branch is tried again on the next call.
                        long whenGradePeriodExpiresMs = state.get().getGracePeriodEndsIn();
                        if (whenGradePeriodExpiresMs > 0) {
                            DateTime now = getCurrentDatetime();
                            // The end date is now plus the remaining ms as whole seconds. Example:
                            // 172,800,000 ms becomes 172,800 s, two days from now.
                            DateTime gradePeriodExpireDate = now.plusSeconds((int) (whenGradePeriodExpiresMs / 1000L));
                            alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new LicenseExpiredAndGracePeriodActivatedAlarm(brandingResolver,
                                                                                                         gradePeriodExpireDate));
                            alerter.dismissAlarmsWithName(LicenseWillExpireAlarm.class);
                            gracePeriodModeActivated = true;
                        }
                    }
                }
            } else {
                gracePeriodModeActivated = false;
                alerter.dismissAlarmsWithName(LicenseExpiredAndGracePeriodActivatedAlarm.class);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Notifying users on license expiration
     */
    private void notifyUsers() {
        // Expiration
        if (state.get().hasRelativeExpiration()) {
            // The warning starts within 10 days in subscription mode and within 5 days otherwise.
            // Example: 302,400,000 ms left is 302,400 s, or 3 whole days by Days.daysBetween.
            // Since 3 ≤ 5, the alarm is raised or its text refreshed.
            long whenExpiresMs = state.get().getExpiresIn();
            if (whenExpiresMs > 0) {
                DateTime now = getCurrentDatetime();
                DateTime expireDate = now.plusSeconds((int) (whenExpiresMs / 1000L));
                Days expiresDays = Days.daysBetween(now, expireDate);
                Boolean isSubscriptionMode = state.get().getProperty(PROPERTY.SYS_SUBSCRIPTION_MODE, false);
                Days notifyIn = Days.days(isSubscriptionMode ? 10 : 5);
                try {
                    if (expiresDays.getDays() <= notifyIn.getDays()) {
                        LicenseWillExpireAlarm alarm = new LicenseWillExpireAlarm(brandingResolver, expireDate);
                        if (!alerter.existNotDismissed(LicenseWillExpireAlarm.class)) {
                            alerter.alarmWarning(EventConstants.SOURCE.LICENSING, alarm);
                        } else {
                            alerter.updateTitleAndDescriptionNotDismissed(LicenseWillExpireAlarm.class, alarm.getTitle(), alarm.getDescription());
                        }
                    }
                    // The days event fires only when the count differs from the last one sent, so
                    // it goes out once per change of day rather than on every call.
                    if (expiresDays.getDays() != notifiedExpiresDays) {
                        notifiedExpiresDays = expiresDays.getDays();
                        alerter.alarmInfo(EventConstants.SOURCE.LICENSING, new LicenseExpiresDaysChangedEvent(expiresDays.getDays()));
                    }
                } catch (EventServiceException e) {
                    alerter.error(e);
                }
            } else {
                // Grace period starts as soon as expired
                long whenGradePeriodEndsInMs = state.get().getGracePeriodEndsIn();
                // After expiry, while grace time remains, the grace alarm is created once and
                // afterwards only its title and description are refreshed.
                if (whenGradePeriodEndsInMs > 0) {
                    DateTime now = getCurrentDatetime();
                    DateTime gradePeriodExpireDate = now.plusSeconds((int) (whenGradePeriodEndsInMs / 1000L));
                    try {
                        LicenseExpiredAndGracePeriodActivatedAlarm alarm = new LicenseExpiredAndGracePeriodActivatedAlarm(brandingResolver,
                                                                                                                          gradePeriodExpireDate);
                        if (!alerter.existNotDismissed(LicenseExpiredAndGracePeriodActivatedAlarm.class)) {
                            alerter.alarmWarning(EventConstants.SOURCE.LICENSING, alarm);
                        } else {
                            alerter.updateTitleAndDescriptionNotDismissed(LicenseExpiredAndGracePeriodActivatedAlarm.class,
                                                                          alarm.getTitle(), alarm.getDescription());
                        }
                    } catch (EventServiceException e) {
                        alerter.error(e);
                    }
                }
            }
        }

        // Maintenance
        if (state.get().hasRelativeMaintenanceEnd()) {
            // Maintenance warnings start 60 days before the end, and the alarm type follows
            // isPerpetualWithSubscription.
            long whenExpiresMs = state.get().getMaintenanceEndsIn();
            if (whenExpiresMs > 0) {
                DateTime now = getCurrentDatetime();
                DateTime expireDate = now.plusSeconds((int) (whenExpiresMs / 1000L));
                Days expiresDays = Days.daysBetween(now, expireDate);
                Days notifyIn1 = Days.days(60);
                Days notifyIn2 = Days.days(30);
                try {
                    if (expiresDays.getDays() <= notifyIn1.getDays()) {
                        Class alarmClass;
                        AbstractEvent alarm;
                        if (state.get().isPerpetualWithSubscription()) {
                            alarmClass = MaintenanceAndSubscriptionWillEndAlarm.class;
                            alarm = new MaintenanceAndSubscriptionWillEndAlarm(brandingResolver, expireDate);
                        } else {
                            alarmClass = MaintenanceWillEndAlarm.class;
                            alarm = new MaintenanceWillEndAlarm(brandingResolver, expireDate);
                        }

                        if (!alerter.existNotDismissed(alarmClass)) {
                            alerter.alarmWarning(EventConstants.SOURCE.LICENSING, alarm);

                            // Remember whether the alarm was already raised within the last 30 days
                            try {
                                // The regenerated setting records whether the first alarm was
                                // already raised inside the 30-day window. Example: raised at 45
                                // days stores false, and raised at 20 days stores true.
                                Boolean regenerated = expiresDays.getDays() <= notifyIn2.getDays() ? TRUE : FALSE;
                                settingsService.setValue("system.licensing.lic13.regenerated", regenerated.toString());
                            } catch (SettingServiceException e) {
                                alerter.error(e);
                            }
                        } else {
                            // Regenerate the alarm once when it existed before the last 30 days
                            boolean shouldRegenerate = expiresDays.getDays() <= notifyIn2.getDays()
                                                       && !settingsService.getBooleanValue("system.licensing.lic13.regenerated", false);
                            // Example: an alarm raised at 45 days with the setting false is, at 29
                            // days, dismissed and raised again, and the setting becomes true.
                            // Later calls only refresh its text.
                            if (shouldRegenerate) {
                                alerter.dismissAlarmsWithName(alarmClass);
                                alerter.alarmWarning(EventConstants.SOURCE.LICENSING, alarm);

                                try {
                                    settingsService.setValue("system.licensing.lic13.regenerated", TRUE.toString());
                                } catch (SettingServiceException e) {
                                    alerter.error(e);
                                }
                            } else {
                                alerter.updateTitleAndDescriptionNotDismissed(alarmClass, alarm.getTitle(), alarm.getDescription());
                            }
                        }
                    }
                } catch (EventServiceException e) {
                    alerter.error(e);
                }
            }
        }
    }


    /**
     * Persists state to database and, for the master tenant, to the hive
     * 
     * @param licensingState
     */
    private void persistState(LicensingState licensingState) {
        // Errors are logged and never thrown, so callers go on even when saving fails.
        try {
            licensingStatusService.saveState(licensingState);
            if (licensingState.hasLicenseInstalled() && isMasterTenant()) {
                hive.save(licensingState);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void persistLicenseInfo(LicensingState licensingState) {
        // The maintenance end date is always passed on, and the uuid only when a license is
        // present. Both writers act only for the master tenant.
        persistMaintenanceEndDate(licensingState.getMaintenanceEndDate());
        if (licensingState.getLicense() != null) {
            persistLicenseUuid(licensingState.getLicense().getUuid());
        }
    }

    private void persistMaintenanceEndDate(@N Long maintenanceEndDate) {
        try {
            if (isMasterTenant()) {
                // A null date is written as an empty string.
                String medStr = maintenanceEndDate == null ? "" : maintenanceEndDate.toString();
                userdataSettingsService.addSetting("med", medStr);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void persistLicenseUuid(@N String licenseUuid) {
        try {
            if (isMasterTenant()) {
                String licenseUuidStr = licenseUuid == null ? "" : licenseUuid;
                userdataSettingsService.addSetting("licenseUuid", licenseUuidStr);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Removes all units allocated for the tenant
     * 
     * @param tid
     */
    public void removeAllocatedUnits(String tid) {
        // Only the allocation changes; loaded states and tenant licenses are left as they are
        // here.
        licensedUnitsManagementService.removeAllocatedUnits(tid);
    }

    public void checkMonitoringLicenseCompliance() throws LicensingServiceException {
        try {
            // Timing starts here, and the done line reports the elapsed whole seconds. Without
            // state the method returns early and logs no done line.
            DateTime dateTime = getCurrentDatetime();
            alerter.l7info("services.licensing.scan.monitoring.start");
            synchronized (state) {
                if (state.get() == null) {
                    return;
                }

                // Monitoring states are reset and then recomputed under the same lock, so no
                // locked block sees the reset without the recount.
                licensedUnitsManagementService.resetAllMonitoringStates();
                checkMonitoringForLicenseComplianceOperation.updateMonitoringUsage();
            }
            alerter.l7info("services.licensing.scan.monitoring.done", Seconds.secondsBetween(dateTime, getCurrentDatetime()).getSeconds());
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    public void runCheckMonitoringForAllEnabledTenants() {
        // Queued system task that checks only monitoring, for each enabled tenant including the
        // master.
        taskExecutorService.queue(Lang.get("services.licensing.task.all.check.all.tenants.monitoring"), createSystem(), factory ->
                checkMonitoringLicenseComplianceForAllEnabledTenants());
    }

    private void checkMonitoringLicenseComplianceForAllEnabledTenants() {
        for (String tid : multitenancyInfoService.getEnabledTenantsWithMaster().keySet()) {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    checkMonitoringLicenseCompliance();
                    return null;
                }
            }.runAsSystemNoException(tid);
        }
    }

    /**
     * The request is built under the lock from the state in context and the master's socket limit,
     * and the integration call runs after the lock is released. Returns null when there is no
     * state or the integration fails.
     */
    public CheckLimitedMonitoringItemUsageResponse checkValidLimitedMonitoringItemUsages(List<String> vids, HvType hvType) {
        try {

            CheckLimitedMonitoringItemUsageRequest request;
            synchronized (state) {
                if (state.get() == null) {
                    return null;
                }
                LicensingState lState = state.get();
                Integer globalSocketLimit = state.getMaster().getProperty(PROPERTY.SOCKET_COUNT, null);
                request = new CheckLimitedMonitoringItemUsageRequest()
                        .setVmVids(vids)
                        .setWorkloadLicense(lState.isWorkloadLicense())
                        .setSocketLimit(lState.getLicenseSocketLimitValue())
                        .setVmLimit(lState.getLicenseVmLimitValue())
                        .setGlobalSocketLimit(globalSocketLimit)
                        .setLimitMode(lState.getLicenseUnitLimitType());
            }

            // The integration for hvType carries out the check on the given VM ids.
            LicensingIntegration integration = integrationLocatorService.getIntegrations(LicensingIntegration.class).get(hvType);
            CheckLimitedMonitoringItemUsageResponse checkResponse = integration.checkValidLimitedMonitoringItemUsages(request);

            return checkResponse;
        } catch (LicensingIntegrationException e) {
            alerter.error(e);
        }

        return null;
    }

    /**
     * This method will execute synchronously, thus should be used wisely
     */
    private void assertMonitoringViolationLimitCountHardly() {
        // Runs inside addElapsedWorkTime's lock. Builds one request without VM ids and asks each
        // licensing integration whether monitoring usage fits. For each non-null answer it raises
        // or dismisses the two monitoring alarms and passes the exceed count to that hypervisor's
        // monitoring integration.
        try {
            LicensingState lState = state.get();
            Integer globalSocketLimit = state.getMaster().getProperty(PROPERTY.SOCKET_COUNT, null);
            CheckLimitedMonitoringItemUsageRequest request = new CheckLimitedMonitoringItemUsageRequest()
                    .setWorkloadLicense(lState.isWorkloadLicense())
                    .setSocketLimit(lState.getLicenseSocketLimitValue())
                    .setVmLimit(lState.getLicenseVmLimitValue())
                    .setGlobalSocketLimit(globalSocketLimit)
                    .setLimitMode(lState.getLicenseUnitLimitType());

            IntegrationHolder<LicensingIntegration> licensingIntegrations = integrationLocatorService.getIntegrations(LicensingIntegration.class);
            for (Enum hvType : licensingIntegrations.getIntegrationKeys()) {
                LicensingIntegration integration = integrationLocatorService.getIntegrations(LicensingIntegration.class).get(hvType);
                CheckLimitedMonitoringItemUsageResponse checkResponse = integration.checkValidLimitedMonitoringItemUsages(request);

                if (checkResponse == null) {
                    continue;
                }

                MonitoringServiceIntegration monitoringServiceIntegration = integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(hvType);
                Integer totalExceed = null;
                // Raise the alarms only when monitoring is licensed and its unit limits are exceeded
                if (canDo(PROPERTY.MONITORING_CAN_CREATE, false) && !checkResponse.isLimits()) {
                    // The exceed count uses the workload excess when it is positive and the socket
                    // excess otherwise. When the alarms are dismissed instead, it stays null.
                    totalExceed = checkResponse.getTotalWorkLoadExceed() > 0 ? checkResponse.getTotalWorkLoadExceed() : checkResponse.getTotalSocketExceed();
                    alerter.alarmError(EventConstants.SOURCE.LICENSING,
                            new MonitoringLimitViolationHardLic17Alarm(totalExceed, brandingResolver.getProductSalesEmail()));
                    alerter.alarmError(EventConstants.SOURCE.MONITORING, new MonitoringLimitViolationHardLic18Alarm(brandingResolver.getProductSalesEmail()));
                } else {
                    alerter.dismissAlarmsWithName(MonitoringLimitViolationHardLic17Alarm.class);
                    alerter.dismissAlarmsWithName(MonitoringLimitViolationHardLic18Alarm.class);
                }

                // The count, null when within limits, is sent with the current user's tenant uuid
                // for each integration that answered.
                String tenantUuid = getCurrentTenantUuidOfUser();
                monitoringServiceIntegration.processExceedMonitoringItem(tenantUuid, totalExceed);
            }
        } catch (LicensingIntegrationException | MonitoringServiceIntegrationException e) {
            alerter.error(e);
        }
    }

    /**
     * Reads the flag from the master state, whatever tenant is in context.
     */
    public boolean isWorkloadLicense() {
        synchronized (state) {
            return state.getMaster().isWorkloadLicense();
        }
    }

    /**
     * Adds misc server and misc workstation counts to the physical ones. Under a workload license,
     * VMs, cloud instances, databases, servers and converted workstations and NAS are summed and
     * compared with the VM limit. Example: 20 VMs, 5 servers and 3 misc servers give 28, which
     * exceeds a limit of 25. Otherwise servers or workstations are checked against their own
     * limits.
     */
    private boolean qemuKvmExceeded() {
        LicensingState licensingState = state.get();
        // qemu-kvm
        ResourceUsageSummaryResponse usageInfo = getResourceUsageSummary(null);
        boolean isMasterTenant = isMasterTenant();
        int miscServerUsed = isMasterTenant ? licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(MISC_SERVER) : licensedUnitsManagementService.getUsedMiscServerCount(null);
        int pmServerUsed = usageInfo.getPhysicalServers() + miscServerUsed;
        int miscWorkstationUsed = isMasterTenant ? licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(MISC_WORKSTATION) : licensedUnitsManagementService.getUsedMiscWorkstationCount(null);
        int pmWorkstationUsed = usageInfo.getPhysicalWorkstations() + miscWorkstationUsed;

        if (licensingState.isWorkloadLicense()) {
            int totalUsedWorkloads = usageInfo.getVms() + usageInfo.getEc2Instances() + usageInfo.getOracleDatabases() +
                    pmServerUsed + LicensingUtils.convertPhysicalWorkstationsToWorkloads(pmWorkstationUsed)+
                    LicensingUtils.convertNasToWorkloads(usageInfo.getTotalNasSize(), true);
            return totalUsedWorkloads > licensingState.getLicenseVmLimitValue();
        } else {
            return pmServerUsed > licensingState.getLicensePhysicalServerUnitLimitValue()
                   || pmWorkstationUsed > licensingState.getLicensePhysicalWorkstationUnitLimitValue();
        }
    }

    /**
     * handle alarm and notifications for use of hypervisors not from the licenseService (free usage period)
     */
    private void handleEventForMiscellaneous() throws EventServiceException {
        // For the master only: in the last ten days of free usage EventMisc1 is raised or
        // refreshed. After free usage ends, EventMisc2 is raised once and EventMisc1 dismissed,
        // and with no free usage left EventMisc1 is always dismissed. For any tenant with no free
        // usage left, EventMisc3 is dismissed.
        if (isMasterTenant()) {
            if (hasFreeUsagePeriod()) {
                // free usage period ends within ten days
                if (hasFreeUsagePeriodAndLessThan(TEN_DAYS_IN_MS)) {
                    long whenMiscExpiresMs = state.get().getFreeUsagePeriodExpiresIn();
                    // The expiry date is now plus the remaining whole seconds plus one.
                    DateTime expireDate = getCurrentDatetime().plusSeconds((int) (whenMiscExpiresMs / 1000L) + 1);
                    AbstractEvent alarm = new EventMisc1(brandingResolver, expireDate, qemuKvmExceeded());

                    try {
                        if (!alerter.existNotDismissed(EventMisc1.class)) {
                            alerter.alarmWarning(EventConstants.SOURCE.LICENSING, alarm);
                        } else {
                            alerter.updateTitleAndDescriptionNotDismissed(EventMisc1.class,
                                    alarm.getTitle(), alarm.getDescription());
                        }
                    } catch (EventServiceException e) {
                        alerter.error(e);
                    }
                }
            } else {
                if (state.get().isFreeUsagePeriodHasEnded()) {
                    // free usage period has ended
                    try {
                        if (!alerter.existNotDismissed(EventMisc2.class)) {
                            alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new EventMisc2(brandingResolver, qemuKvmExceeded()));
                            alerter.dismissAlarmsWithName(EventMisc1.class);
                        }
                    } catch (EventServiceException e) {
                        alerter.error(e);
                    }
                } else {
                   // Free usage is neither active nor ended, so any EventMisc2 alarm is dismissed.
                   alerter.dismissAlarmsWithName(EventMisc2.class); 
                }
                alerter.dismissAlarmsWithName(EventMisc1.class);
            }
        }
        if (!hasFreeUsagePeriod()) {
            // no free usage period left, so the related alarm is dismissed
            alerter.dismissAlarmsWithName(EventMisc3.class);
        }
    }

}
