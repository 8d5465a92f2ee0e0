/*
 * Serves as the Spring service layer for transporter hosts. Most public methods hand off to an
 * injected operation or service. Long tasks such as removal, discovery, deployment, scanning and
 * port changes either run inline or go onto the task executor, which reports the outcome through
 * the request's success and failure callbacks. The load-balancing methods turn job options into
 * load-manager arguments, and after a release, cancel or unregister they call
 * handleTransporterLoadChanged so that waiting requests are looked at again. VM agent scans share
 * three concurrent maps with the scan operation, and a 100-permit semaphore limits how many
 * asynchronous scans can be outstanding at once. The remaining methods probe hosts for VM agents
 * and certificate expiry, read transporter settings as master, end expired debug logging, and
 * report whether repositories or VMware jobs still use a host's capabilities, in every tenant when
 * multitenancy is on.
 */
package com.company.product.services.transporter.core;

import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.services.core.dto.CapabilitiesCheckResponseDto;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.transporter.ScanAgentResponseDto;
import com.company.product.api.services.transporter.TransporterManagementException;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.i18n.core.TimezoneManagementService;
import com.company.product.services.i18n.core.model.SystemFormatsInfo;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.rts.rts.core.upload.UploadResource;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.AssignTransporterJobLoadRequest;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.AssignTransporterNonJobLoadRequest;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.ChangeTransporterPortRequest;
import com.company.product.services.transporter.core.call.CollectTransporterFilesRequest;
import com.company.product.services.transporter.core.call.CollectTransporterFilesResponse;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostResponse;
import com.company.product.services.transporter.core.call.DetectTransporterOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterOnHostResponse;
import com.company.product.services.transporter.core.call.DiscoverAllTransporterRequest;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.call.GetTransporterStatusResponse;
import com.company.product.services.transporter.core.call.LockTransporterForProcessingRequest;
import com.company.product.services.transporter.core.call.PingTransporterRequest;
import com.company.product.services.transporter.core.call.PingTransporterResponse;
import com.company.product.services.transporter.core.call.PingTransporterWithKeyRequest;
import com.company.product.services.transporter.core.call.RegisterJobRunRequest;
import com.company.product.services.transporter.core.call.RegisterJobRunResponse;
import com.company.product.services.transporter.core.call.RegisterSiteRecoveryActionRunRequest;
import com.company.product.services.transporter.core.call.RegisterSiteRecoveryActionRunResponse;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.core.call.TransporterAvailableForJobsRequest;
import com.company.product.services.transporter.core.call.TransporterAvailableForResponse;
import com.company.product.services.transporter.core.call.TransporterListLoadResponse;
import com.company.product.services.transporter.core.call.TransporterLoadResponse;
import com.company.product.services.transporter.core.call.UpdateTransporterRequest;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.core.dto.TransporterDetailedLoad;
import com.company.product.services.transporter.core.dto.TransporterStatusDto;
import com.company.product.services.transporter.core.event.EventError74;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.operation.ChangeLinuxTransporterPortOperation;
import com.company.product.services.transporter.core.operation.CheckTransporterAvailabilityOperation;
import com.company.product.services.transporter.core.operation.CollectTransporterLogsOperation;
import com.company.product.services.transporter.core.operation.CollectTransporterRepositoryMetadataOperation;
import com.company.product.services.transporter.core.operation.CreatePhysicalAgentInstallerFileOperation;
import com.company.product.services.transporter.core.operation.DetectOrInjectKeyOperation;
import com.company.product.services.transporter.core.operation.DetectTransporterKeyOnHostOperation;
import com.company.product.services.transporter.core.operation.DetectTransporterOnHostOperation;
import com.company.product.services.transporter.core.operation.DiscoverAllTransportersOperation;
import com.company.product.services.transporter.core.operation.DiscoverTransporterOperation;
import com.company.product.services.transporter.core.operation.InjectRandomKeyOnLocalTransporterOperation;
import com.company.product.services.transporter.core.operation.ManageTransporterLockingOperation;
import com.company.product.services.transporter.core.operation.ManageTransporterOperation;
import com.company.product.services.transporter.core.operation.ManageTransporterPowerOperation;
import com.company.product.services.transporter.core.operation.PingWithKeyResponse;
import com.company.product.services.transporter.core.operation.RefreshTransporterInfoOperation;
import com.company.product.services.transporter.core.operation.RemoveTransporterOperation;
import com.company.product.services.transporter.core.operation.RestartLocalTransporterOperation;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.loadBalancing.TransporterLoadManagerService;
import com.company.product.services.transporter.loadBalancing.call.AssignLoadResponse;
import com.company.product.services.transporter.loadBalancing.dto.TransporterLoad;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporterPool.core.model.TransporterPool;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Nothing here declares a scope, so Spring's default singleton applies: the scan maps and the
 * semaphore below are one shared instance used by every caller and every queued task.
 */
@Service
public class TransporterService {

    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private TransporterHostService transporterHostService;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private TransporterLoadManagerService transporterLoadManagerService;
    @Autowired
    private ManageTransporterOperation manageTransporterOperation;
    @Autowired
    private RemoveTransporterOperation removeTransporterOperation;
    @Autowired
    private DiscoverTransporterOperation discoverTransporterOperation;
    @Autowired
    private DiscoverAllTransportersOperation discoverAllTransportersOperation;
    @Autowired
    private CollectTransporterLogsOperation collectTransporterLogsOperation;
    @Autowired
    private CheckTransporterAvailabilityOperation checkTransporterAvailabilityOperation;
    @Autowired
    private ManageTransporterLockingOperation manageTransporterLockingOperation;
    @Autowired
    private CollectTransporterRepositoryMetadataOperation collectTransporterRepositoryMetadataOperation;
    @Autowired
    private DetectTransporterOnHostOperation detectTransporterOnHostOperation;
    @Autowired
    private ManageTransporterPowerOperation manageTransporterPowerOperation;
    @Autowired
    private ChangeLinuxTransporterPortOperation changeLinuxTransporterPortOperation;
    @Autowired
    private RefreshTransporterInfoOperation refreshTransporterInfoOperation;
    @Autowired
    private DetectOrInjectKeyOperation detectOrInjectKeyOperation;
    @Autowired
    private DetectTransporterKeyOnHostOperation detectTransporterKeyOnHostOperation;
    @Autowired
    private RestartLocalTransporterOperation restartLocalTransporterOperation;
    @Autowired
    private InjectRandomKeyOnLocalTransporterOperation injectRandomKeyOnLocalTransporterOperation;
    @Autowired
    private CreatePhysicalAgentInstallerFileOperation createPhysicalAgentInstallerFileOperation;
    @Autowired
    private PackageStorageService packageStorageService;
    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;
    @Autowired
    private BackupService backupService;
    @Autowired
    private JobService jobService;
    @Autowired
    private TenantService tenantService;
    @Autowired
    private SystemFormatsResolver systemFormatsResolver;
    @Autowired
    private TimezoneManagementService timezoneManagementService;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    /**
     * Scan lifecycle values stored per VM agent key in scanningVMStateMap; the scan operation sets
     * and reads them, and this class only passes the map along.
     */
    public enum VM_AGENT_STATE {
        RUNNING, STOPPED, FINISHED;
    }
    // scan state of each VM agent
    private Map<String, VM_AGENT_STATE> scanningVMStateMap = new ConcurrentHashMap<>();
    // map storage VM agent's error when scan it
    private Map<String, ScanAgentResponseDto> scanningVmErrorMap = new ConcurrentHashMap<>();
    // map storage job and count number of VM agent on this Job
    private Map<String, Integer> countVmAgentFinishByJobIdMap = new ConcurrentHashMap<>();

    /**
     * Upper bound on asynchronous scanAgent tasks that may be queued or running at the same time;
     * each one holds one semaphore permit until its task ends.
     */
    private static final Integer VM_AGENT_SCAN_THREAD_COUNT = 100;
    /**
     * Gives the semaphore its permit count; the Semaphore is created with this value when the
     * instance is built, so changing the field afterwards does not change the permits.
     */
    private Integer hostThreadCount = VM_AGENT_SCAN_THREAD_COUNT;
    /**
     * Acquired in scanAgent on the calling thread before the task is queued and released in the
     * task's finally block, so the 101st concurrent async scan blocks its caller until one
     * finishes.
     */
    private Semaphore hostDiscoverySemaphore = new Semaphore(hostThreadCount);
    /**
     * Id given to the unsaved TransporterHost objects that getVmAgentOnHost and
     * checkVmAgentExistingOnHost build only for probing a host that has no stored VM agent.
     */
    private static final Long ID_DEFAULT_SAMPLE = 0L;

    /**
     * Script resource names chosen by getComputerNameViaVmAgent from the host's OS: the batch file
     * for Windows hosts, the shell script for Linux hosts.
     */
    private static final String  GET_HOST_NAME_BAT = "gethostname.bat";
    private static final String  GET_HOST_NAME_SH = "gethostname.sh";

    /**
     * Certificate expiry warnings fire only when the day count equals one of these three values
     * exactly; counts in between, such as 29 or 16, raise nothing.
     */
    private static final int EXPIRATION_WARNING_30_DAYS = 30;
    private static final int EXPIRATION_WARNING_15_DAYS = 15;
    private static final int EXPIRATION_WARNING_5_DAYS = 5;

    /**
     * Returns the live concurrent map, not a copy, so changes made by callers are seen by the scan
     * tasks that share it.
     */
    public Map<String, VM_AGENT_STATE> getScanningVMStateMap() {
        return scanningVMStateMap;
    }

    /**
     * Also the live map; per-agent scan errors gathered here stay until
     * clearAllScanningStateOnVmAgent empties it.
     */
    public Map<String, ScanAgentResponseDto> getScanningVmErrorMap() {
        return scanningVmErrorMap;
    }

    public Map<String, Integer> getCountVmAgentFinishByJobIdMap() {
        return countVmAgentFinishByJobIdMap;
    }

    /**
     * Registers or overwrites a job's counter; a job must be registered here before
     * computeCountVmAgentFinishByJobIdMap can count anything for it.
     */
    public void addToCountVmAgentFinishByJobIdMap(String key, Integer value) {
        this.countVmAgentFinishByJobIdMap.put(key, value);
    }

    /**
     * Increments atomically, and only if the key is already present: after put("j1", 0) two calls
     * leave 2, while a call for an unregistered job adds nothing.
     */
    public void computeCountVmAgentFinishByJobIdMap(String jobUuid) {
        countVmAgentFinishByJobIdMap.computeIfPresent(
                jobUuid, (k, v) -> new Integer(v.intValue() + 1));
    }

    /**
     * Removing the last job counter is what lets clearAllScanningStateOnVmAgent clear the state
     * and error maps.
     */
    public void removeRecordInCountVmAgentFinishByJobIdMap(String key) {
        countVmAgentFinishByJobIdMap.remove(key);
    }

    /**
     * Returns true at the first stored host whose runtime info passes the host service's check;
     * with no hosts, or none that pass, it returns false.
     */
    public boolean isConfigured() {
        List<TransporterHost> allTransporters = gr.getAll(TransporterHost.class);
        for (TransporterHost th : allTransporters) {
            if (transporterHostService.isValidRuntimeInfo(th.getRuntimeInfo())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delegates to the manage operation, which builds the response; exceptions pass through
     * unchanged.
     */
    public EditTransporterResponse add(AddTransporterRequest request) throws TransporterServiceException {
        return manageTransporterOperation.add(request);
    }

    /**
     * The ping response from an earlier probe goes along with the request, so the operation can
     * use that probe's result for the new VM agent.
     */
    public EditTransporterResponse addVmAgent(AddTransporterRequest request, PingTransporterResponse pingTransporterResponse) throws TransporterServiceException {
        return manageTransporterOperation.addVmAgent(request, pingTransporterResponse);
    }

    public EditTransporterResponse update(UpdateTransporterRequest request) throws TransporterServiceException {
        return manageTransporterOperation.update(request);
    }

    /**
     * Hands the host to the manage operation's rollback; nothing is wrapped here.
     */
    public void rollback(TransporterHost th) throws TransporterServiceException {
        manageTransporterOperation.rollback(th);
    }

    /**
     * Asks the remove operation whether it could run, without running it; the result is an
     * OperationCheckResponse rather than an exception.
     */
    public OperationCheckResponse canRemove(CanRemoveTransporterRequest request) throws TransporterServiceException {
        return removeTransporterOperation.canRun(request);
    }

    /**
     * Async requests are queued and report through request.success or request.failure, so errors
     * raised in the task never reach this caller; sync requests run inline on this thread.
     */
    public void remove(final RemoveTransporterRequest request) throws TransporterServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.transporter.task.destroy.name", factory -> {
                    try {
                        removeTransporterOperation.run(request);
                        // success is called only after run returns normally; any Throwable from
                        // run goes to failure instead.
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                // Inline path: errors from run reach the outer catch and are wrapped.
                removeTransporterOperation.run(request);
            }
        } catch (Throwable t) {
            // In the async case this catch sees only failures to queue the task, since the task
            // body catches its own errors.
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Same async/sync pattern as remove, running discovery through the discover operation.
     */
    public void discover(final DiscoverTransporterRequest request) throws TransporterServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.transporter.task.discovery.name", factory -> {
                    try {
                        discoverTransporterOperation.discover(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                discoverTransporterOperation.discover(request);
            }
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Same pattern as discover and queued under the same localized task name; the only difference
     * is the operation method called.
     */
    public void injectKeyAndDiscover(final DiscoverTransporterRequest request) throws TransporterServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.transporter.task.discovery.name", factory -> {
                    try {
                        discoverTransporterOperation.injectKeyAndDiscover(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                discoverTransporterOperation.injectKeyAndDiscover(request);
            }
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Like the other async calls, but also limited by hostDiscoverySemaphore and given the three
     * shared scan maps so the operation can record state, errors and finish counts.
     */
    public void scanAgent(final DiscoverTransporterRequest request) throws TransporterServiceException {
        try {
            if (request.isAsync()) {
                // Blocks here when all 100 permits are taken; an InterruptedException while
                // waiting is caught below and wrapped, and no task is queued.
                hostDiscoverySemaphore.acquire();
                enqueue("services.transporter.task.scan.name", factory -> {
                    try {
                        // The operation gets the shared maps themselves, so its updates can be
                        // seen through the public getters while the scan is running.
                        manageTransporterOperation.scanAgent(request, scanningVMStateMap, scanningVmErrorMap, countVmAgentFinishByJobIdMap);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    } finally {
                        // Released in finally so the permit comes back whether the scan succeeds
                        // or fails.
                        hostDiscoverySemaphore.release();
                    }
                });
            } else {
                // Inline scans take no permit, so they are not counted against the 100-task limit.
                manageTransporterOperation.scanAgent(request, scanningVMStateMap, scanningVmErrorMap, countVmAgentFinishByJobIdMap);
            }
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Probes a host described by the request; connection problems come back as an error inside the
     * response, which getVmAgentOnHost checks.
     */
    public PingTransporterResponse ping(PingTransporterRequest request) throws TransporterServiceException {
        return discoverTransporterOperation.ping(request);
    }

    /**
     * Overload that probes from raw host info and a master password instead of a request object.
     */
    public PingTransporterResponse ping(TransporterHostInfo hostInfo, String masterPassword) throws TransporterServiceException {
        return discoverTransporterOperation.ping(hostInfo, masterPassword);
    }

    /**
     * Declares no checked exception, unlike ping, so callers get a PingWithKeyResponse without a
     * try block.
     */
    public PingWithKeyResponse pingWithKey(PingTransporterWithKeyRequest request) {
        return discoverTransporterOperation.pingWithKey(request);
    }

    public PingWithKeyResponse pingWithKey(TransporterHostInfo hostInfo) {
        return discoverTransporterOperation.pingWithKey(hostInfo);
    }

    /**
     * Queued or inline deploy-then-discover, with the same callback and wrapping rules as remove.
     */
    public void deployAndDiscover(final DiscoverTransporterRequest request) throws TransporterServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.transporter.task.deployment.name", factory -> {
                    try {
                        discoverTransporterOperation.deployAndDiscover(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                discoverTransporterOperation.deployAndDiscover(request);
            }
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Discovery of every transporter, using the same async/sync pattern but its own operation and
     * task name.
     */
    public void discoverAll(final DiscoverAllTransporterRequest request) throws TransporterServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.transporter.task.discovery.all.name", factory -> {
                    try {
                        discoverAllTransportersOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                discoverAllTransportersOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Always runs inline; there is no async form for the outdated-host pass.
     */
    public void discoverOutdatedTransporters() throws TransporterServiceException {
        discoverTransporterOperation.discoverOutdatedTransporters();
    }

    /**
     * Log collection runs on the caller's thread; the files and their details come back in the
     * response.
     */
    public CollectTransporterFilesResponse collectTransporterLogs(CollectTransporterFilesRequest request) throws TransporterServiceException {
        return collectTransporterLogsOperation.run(request);
    }

    /**
     * Same request type as collectTransporterLogs, but routed to the repository metadata
     * operation.
     */
    public CollectTransporterFilesResponse collectTransporterRepositoryMetadata(CollectTransporterFilesRequest request) throws TransporterServiceException {
        return collectTransporterRepositoryMetadataOperation.run(request);
    }

    /**
     * Any Throwable from the host service, including runtime ones, is rethrown as
     * TransporterServiceException.
     */
    public TransporterHost getLocalTransporter() throws TransporterServiceException {
        try {
            return transporterHostService.getLocal();
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Every stored host, sorted by name; getTransporterStatus loads its full list in this same
     * sorted form.
     */
    public Collection<TransporterHost> getAllTransporters() throws TransporterServiceException {
        try {
            return gr.getAllSortedByName(TransporterHost.class);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Wraps any failure from the host service so callers deal with one checked type.
     */
    public Collection<TransporterHost> getDeployingTransporters() throws TransporterServiceException {
        try {
            return transporterHostService.getDeployingTransporters();
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Runs the detect operation synchronously and returns its response.
     */
    public DetectTransporterOnHostResponse detectTransporterOnHost(DetectTransporterOnHostRequest request) throws TransporterServiceException {
        return detectTransporterOnHostOperation.run(request);
    }

    /**
     * The second host is the proxy, passed to the availability check along with the target.
     */
    public boolean isTransporterAvailable(TransporterHost th, TransporterHost thProxy) throws TransporterServiceException {
        return checkTransporterAvailabilityOperation.isTransporterAvailable(th, thProxy);
    }

    /**
     * Checks availability for the jobs in the request and returns the operation's answer
     * unchanged.
     */
    public TransporterAvailableForResponse isTransporterAvailableFor(TransporterAvailableForJobsRequest request) throws TransporterServiceException {
        return checkTransporterAvailabilityOperation.isTransporterAvailableFor(request);
    }

    /**
     * Turns job options into load-manager arguments; a job with no options registers with neither
     * a load limit nor a priority.
     */
    public RegisterJobRunResponse registerJobRun(RegisterJobRunRequest request) {
        final Job job = request.getJob();
        JobOptions jobOptions = job.getJobOptions();
        // The limit is passed only when the enabled flag is Boolean.TRUE: enabled true with limit
        // 4 gives 4, while false, a null flag or null options give null, meaning no limit.
        final Integer limitedTransporterLoad = jobOptions != null && jobOptions.getEnabledLimitedTransporterLoad() != null &&
                jobOptions.getEnabledLimitedTransporterLoad() ? jobOptions.getLimitedTransporterLoad() : null;
        // A null priority is passed through as is when options or the priority are missing.
        final Integer jobPriority = jobOptions != null ? jobOptions.getJobPriority() : null;
        // The request descriptions go unchanged to the load manager, and its LoadResult list
        // becomes the response.
        List<LoadResult> result = transporterLoadManagerService.registerJobRun(job.getId(), job.isRecoveryJob(), limitedTransporterLoad, request.getRequestDescriptions(), jobPriority);
        return new RegisterJobRunResponse().setList(result);
    }

    /**
     * Same option handling as registerJobRun, but the load is also keyed by the site recovery
     * action's id.
     */
    public RegisterSiteRecoveryActionRunResponse registerSiteRecoveryActionRun(RegisterSiteRecoveryActionRunRequest request) {
        final Job job = request.getJob();
        JobOptions jobOptions = job.getJobOptions();
        final Integer limitedTransporterLoad = jobOptions != null && jobOptions.getEnabledLimitedTransporterLoad() != null
                && jobOptions.getEnabledLimitedTransporterLoad() ? jobOptions.getLimitedTransporterLoad() : null;
        final Integer jobPriority = jobOptions != null ? jobOptions.getJobPriority() : null;
        // The argument order differs from registerJobRun here: the load limit comes before the
        // recovery-job flag.
        List<LoadResult> result = transporterLoadManagerService.registerSiteRecoveryActionRun(job.getId(), request.getSiteRecoveryAction().getId(),
                limitedTransporterLoad, job.isRecoveryJob(), request.getRequestDescriptions(), jobPriority);
        return new RegisterSiteRecoveryActionRunResponse(result);
    }

    /**
     * This method assigns load for job.
     *
     * @param request {@link AssignTransporterJobLoadRequest}
     * @return {@link AssignTransporterLoadResponse}
     */
    public AssignTransporterLoadResponse assignTransporterJobLoad(AssignTransporterJobLoadRequest request) {
        // A null or invalid request never reaches the load manager and falls through to the ERROR
        // response below.
        if (request != null && request.isValid()) {
            AssignLoadResponse response = transporterLoadManagerService.assignJobLoad(request.getLoadResult(), request.getWaitingTimeoutSeconds(), request.getStopListener(),
                    request.getRequestedLoad(), request.isRecoveryJob(), request.getBeforeWaitStartCallback());
            // The load manager's result enum is mapped to this response's enum; the allocated load
            // and request id are copied across.
            return new AssignTransporterLoadResponse(convertResult(response.getResult()), response.getAllocatedLoad(), response.getRequestId());
        }
        // The failure response has no allocation and request id 0, so it cannot match any
        // registered request.
        return new AssignTransporterLoadResponse(AssignTransporterLoadResponse.RESULT.ERROR, Collections.emptyMap(), 0L);
    }

    /**
     * Asks the load manager whether this job currently holds load on this transporter.
     */
    public boolean isAssignedLoad(long jobId, long transporterId) {
        return transporterLoadManagerService.isAssignedLoad(jobId, transporterId);
    }

    /**
     * Same as {@link TransporterService#assignTransporterJobLoad(AssignTransporterJobLoadRequest)}, but for non-job requests.
     *
     * @param request {@link AssignTransporterNonJobLoadRequest}
     * @return {@link AssignTransporterLoadResponse}
     */
    public AssignTransporterLoadResponse assignTransporterNonJobLoad(AssignTransporterNonJobLoadRequest request) {
        // Same guard and mapping as assignTransporterJobLoad; the only difference is that no
        // before-wait callback is passed for non-job requests.
        if (request != null && request.isValid()) {
            AssignLoadResponse response = transporterLoadManagerService.assignNonJobLoad(request.getRequestDescription(), request.getWaitingTimeoutSeconds(),
                    request.getStopListener(), request.getRequestedLoad(), request.isRecoveryJob());
            return new AssignTransporterLoadResponse(convertResult(response.getResult()), response.getAllocatedLoad(), response.getRequestId());
        }
        return new AssignTransporterLoadResponse(AssignTransporterLoadResponse.RESULT.ERROR, Collections.emptyMap(), 0L);
    }

    /**
     * Unlike the assign methods, a null or invalid request is rejected with
     * IllegalArgumentException rather than an ERROR result.
     */
    public void removeTransporterLoad(RemoveTransporterLoadRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("Null transporter load request was supplied.");
        }
        if (!request.isValid()) {
            throw new IllegalArgumentException("Invalid transporter load request was supplied.");
        }
        // Waiting requests are looked at again only when removeLoad returns true; if it returns
        // false, nothing else happens.
        if (transporterLoadManagerService.removeLoad(request.getRequestId(), true)) {
            handleTransporterLoadChanged();
        }
    }

    /**
     * Called after any load release or cancellation. It runs processWaiting first and
     * processWaitingOthers second, so freed capacity can be handed to requests that are waiting.
     */
    public void handleTransporterLoadChanged() {
        transporterLoadManagerService.processWaiting();
        transporterLoadManagerService.processWaitingOthers();
    }

    /**
     * Waiting requests are only looked at again when the cancel returns true.
     */
    public void cancelWaitingTransporterLoadRequest(Long requestId) {
        if (transporterLoadManagerService.cancelTask(requestId)) {
            handleTransporterLoadChanged();
        }
    }

    /**
     * identifiers may be null; the job id and that collection are both passed to the load manager,
     * which decides what to cancel.
     */
    public void cancelAllWaitingTransporterLoadRequests(Job job, @N Collection<Long> identifiers) {
        if (transporterLoadManagerService.cancelAllWaitingJobTasks(job.getId(), identifiers)) {
            handleTransporterLoadChanged();
        }
    }

    /**
     * The finally block re-examines waiting requests even if unregistering throws, so waiters are
     * not left waiting on load that may already be gone.
     */
    public void unregisterJobRun(Job job) {
        try {
            transporterLoadManagerService.unregisterJobRun(job.getId());
        } finally {
            handleTransporterLoadChanged();
        }
    }

    /**
     * Same finally-based pattern as unregisterJobRun, keyed by the site recovery action's id.
     */
    public void unregisterSiteRecoveryActionRun(SiteRecoveryAction siteRecoveryAction) {
        try {
            transporterLoadManagerService.unregisterSiteRecoveryActionRun(siteRecoveryAction.getId());
        } finally {
            handleTransporterLoadChanged();
        }
    }

    /**
     * A null summary gives a default-built response; otherwise the response holds the number of
     * job ids and the total load.
     */
    public TransporterLoadResponse getTransporterLoadStats(TransporterHost th) {
        TransporterLoad transporterLoad = transporterLoadManagerService.getSummary(th);
        return transporterLoad == null ? new TransporterLoadResponse() : new TransporterLoadResponse(transporterLoad.getJobIds().size(), transporterLoad.getTotalLoad());
    }

    /**
     * The detailed summary comes back as one list; getTransporterStatus reads it by index.
     */
    public TransporterListLoadResponse getTransporterLoadStats(List<TransporterHost> list) {
        List<TransporterDetailedLoad> summary = transporterLoadManagerService.getSummary(list);
        return new TransporterListLoadResponse(summary);
    }

    /**
     * Same shape as getTransporterLoadStats, but built from the pending summary.
     */
    public TransporterListLoadResponse getTransporterPendingLoadStats(List<TransporterHost> list) {
        List<TransporterDetailedLoad> summary = transporterLoadManagerService.getPendingSummary(list);
        return new TransporterListLoadResponse(summary);
    }

    /**
     * The returned LockContainer is what unlock expects; keep it so the lock can be released.
     */
    public LockContainer lockTransporterForProcessing(LockTransporterForProcessingRequest request) throws TransporterServiceException {
        return manageTransporterLockingOperation.lockTransporterForProcessing(request);
    }

    /**
     * Releases the locks held in a container obtained from lockTransporterForProcessing.
     */
    public void unlock(LockContainer lockContainer) {
        manageTransporterLockingOperation.unlock(lockContainer);
    }

    /**
     * Port change for Linux transporters, queued or inline with the same callback and wrapping
     * rules as remove.
     */
    public void changeTransporterPort(final ChangeTransporterPortRequest request) throws TransporterServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.transporter.task.change.port.name", factory -> {
                    try {
                        changeLinuxTransporterPortOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                changeLinuxTransporterPortOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Power calls go straight to the power operation, with no async wrapper and no wrapping of
     * exceptions.
     */
    public void powerOffTransporter(TransporterHost transporterHost) throws TransporterServiceException {
        manageTransporterPowerOperation.powerOff(transporterHost);
    }

    public void powerOnTransporter(TransporterHost transporterHost) throws TransporterServiceException {
        manageTransporterPowerOperation.powerOn(transporterHost);
    }

    /**
     * Reports what the power operation currently says about this host.
     */
    public boolean isPoweringOff(TransporterHost th) {
        return manageTransporterPowerOperation.isPoweringOff(th);
    }

    public boolean isPoweringOn(TransporterHost th) {
        return manageTransporterPowerOperation.isPoweringOn(th);
    }

    /**
     * Runs the refresh inline; failures pass through unchanged.
     */
    public void refreshTransporterInfo(TransporterHost transporterHost) throws TransporterServiceException {
        refreshTransporterInfoOperation.run(transporterHost);
    }

    /**
     * The proxy host goes to the operation along with the target; the operation decides whether a
     * key is found or injected.
     */
    public DetectOrInjectKeyResponse detectOrInjectKey(TransporterHost transporterHost, TransporterHost proxyTransporterHost) throws TransporterServiceException {
        return detectOrInjectKeyOperation.run(transporterHost, proxyTransporterHost);
    }

    public DetectTransporterKeyOnHostResponse detectTransporterKeyOnHost(DetectTransporterKeyOnHostRequest request) throws TransporterServiceException {
        return detectTransporterKeyOnHostOperation.run(request);
    }

    public void restartLocalTransporter() throws TransporterServiceException {
        restartLocalTransporterOperation.run();
    }

    /**
     * Returns the string the injection operation produces.
     */
    public String injectRandomKeyOnLocalTransporterOperation() throws TransporterServiceException {
        return injectRandomKeyOnLocalTransporterOperation.run();
    }

    /**
     * Detaches every host from the given pool by setting its pool reference to null, then saves
     * them all in one call.
     */
    public void reassignTransportersFromPool(TransporterPool transporterPool) {
        List<TransporterHost> reassignTransporters = gr.getMultipleByAttribute(TransporterHost.class, null, new Object[]{"transporterPool", transporterPool});
        // With no hosts in the pool there is nothing to change, so no save is made.
        if (reassignTransporters.isEmpty()) {
            return;
        }
        reassignTransporters.forEach(t -> t.setTransporterPool(null));
        gr.save(reassignTransporters);
    }

    /**
     * Same attribute query as reassignTransportersFromPool, but read-only.
     */
    public List<TransporterHost> getTransportersByTransporterPool(TransporterPool transporterPool) {
        return gr.getMultipleByAttribute(TransporterHost.class, null, new Object[]{"transporterPool", transporterPool});
    }

    /**
     * The task name is localized from a message key, and BasicAccountInfo.create() is called on
     * the enqueuing thread when the closure is queued.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }

    /**
     * Maps the load manager's result onto this service's enum value by value. A null result
     * becomes ERROR, and any value without a case here throws FeatureNotSupportedException.
     */
    private AssignTransporterLoadResponse.RESULT convertResult(AssignLoadResponse.RESULT assignLoadResult) {
        AssignTransporterLoadResponse.RESULT result;
        if (assignLoadResult == null) {
            result = AssignTransporterLoadResponse.RESULT.ERROR;
        } else {
            switch(assignLoadResult) {
                case SATISFIED:
                    result = AssignTransporterLoadResponse.RESULT.SATISFIED;
                    break;
                case STOPPED:
                    result = AssignTransporterLoadResponse.RESULT.STOPPED;
                    break;
                case CANCELLED:
                    result = AssignTransporterLoadResponse.RESULT.CANCELLED;
                    break;
                case TIMED_OUT:
                    result = AssignTransporterLoadResponse.RESULT.TIMED_OUT;
                    break;
                case ERROR:
                    result = AssignTransporterLoadResponse.RESULT.ERROR;
                    break;
                case OTHER:
                    result = AssignTransporterLoadResponse.RESULT.OTHER;
                    break;
                // Reached only if AssignLoadResponse.RESULT has a value not listed above.
                default:
                    throw new FeatureNotSupportedException("unsupported load result: " + assignLoadResult);
            }
        }
        return result;
    }

    /**
     * Returns only the number of deployed hosts, not the hosts themselves.
     */
    public int getDeployedTransporters() throws TransporterServiceException {
        try {
            return transporterHostService.getDeployedTransporters().size();
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * When the flag is true it counts every stored host; when it is false it counts only deployed
     * ones. Each host falls into exactly one bucket, so the inaccessible, working and idle counts
     * add up to totalCount.
     */
    public GetTransporterStatusResponse getTransporterStatus(boolean isGetAllTransporterStatus) throws TransporterServiceException {
        try {
            List<TransporterHost> list;
            if(isGetAllTransporterStatus){
                list = gr.getAllSortedByName(TransporterHost.class);
            } else {
                list = transporterHostService.getDeployedTransporters();
            }
            // Ids of outdated hosts, gathered first so they can be counted with the inaccessible
            // ones.
            List<Long> outOfDateTrans = list.stream().filter(TransporterHost::isOutdated).map(TransporterHost::getId).collect(Collectors.toList());

            TransporterListLoadResponse loadInfo = getTransporterLoadStats(list);
            List<TransporterDetailedLoad> detailedInfoList = loadInfo.getDetailedLoad();
            TransporterStatusDto dto = new TransporterStatusDto().setTotalCount(list.size());
            for (int i = 0; i < list.size(); i++) {
                TransporterHost th = list.get(i);
                // INACCESSIBLE or outdated hosts are counted as inaccessible and never checked for
                // load.
                if (th.getState() == Stateful.STATE.INACCESSIBLE || outOfDateTrans.contains(th.getId())) {
                    dto.setInaccessibleCount(dto.getInaccessibleCount()+1);
                } else {
                    // Reads the load entry at the same index as the host, so this relies on the
                    // summary list following the order of list.
                    TransporterDetailedLoad  transporterDetailedLoad = detailedInfoList.get(i);
                    // A nonzero GENERIC_TASK load counts as working; a null entry or zero load
                    // counts as idle. For example, three hosts that are inaccessible, loaded with
                    // 2 and loaded with 0 give 1, 1 and 1.
                    if (transporterDetailedLoad != null && transporterDetailedLoad.getLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK).intValue() != 0) {
                        dto.setWorkingCount(dto.getWorkingCount()+1);
                    } else {
                        dto.setIdleCount(dto.getIdleCount()+1);
                    }
                }
            }
            return new GetTransporterStatusResponse(dto);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Asks package storage for the x86 agent installer, set to download, for Windows or Linux
     * depending on the flag.
     */
    public File getVmAgentInstaller(boolean isWindowsOs) throws PackageStorageException {
        final GetPackageRequest packageRequest = new GetPackageRequest()
                .setPackageType(PackageStorageConstants.PACKAGE_TYPE.AGENT)
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.INSTALLER)
                .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86)
                .setDownload(true);

        if (isWindowsOs) {
            packageRequest.setPackageOs(PackageStorageConstants.PACKAGE_OS.WINDOWS);
        } else {
            packageRequest.setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX);
        }

        GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);
        return packageResponse.getPackageFile();
    }

    /**
     * Builds the installer through the create operation; the flag chooses between the Windows and
     * non-Windows form.
     */
    public File getPhysicalAgentInstaller(boolean createWindowsInstaller) throws TransporterServiceException {
        return createPhysicalAgentInstallerFileOperation.run(createWindowsInstaller);
    }

    /**
     * Clears scan state and errors only when no job counter is left, so scans still being counted
     * for some job keep their data.
     */
    public void clearAllScanningStateOnVmAgent() {
        if (countVmAgentFinishByJobIdMap.size() == 0) {
            scanningVmErrorMap.clear();
            scanningVMStateMap.clear();
        }
    }

    /**
     * Reuses the VM agent already stored for this host, or builds an unsaved one with default
     * ports. It then probes the agent and fills in the key and fingerprint the probe returns.
     */
    public TransporterHost getVmAgentOnHost(String host, String vmName, CredentialDto credentialDto) throws TransporterServiceException {
        try {
            PingTransporterRequest pingTransporterRequest = new PingTransporterRequest();
            // A stored agent keeps its own settings, and the credential is not consulted in that
            // case.
            TransporterHost th = transporterHostService.getVmAgentByHost(host);

            if (th == null) {
                String masterPassword = null;
                // Without a credential the password stays null; with one, the stored Credential's
                // password is used.
                if (credentialDto != null) {
                    Credential credential = gr.get(Credential.class, credentialDto.getId());
                    masterPassword = credential.getPassword();
                }
                RuntimeInfo ri = new RuntimeInfo().setPassword(masterPassword);
                // The unsaved host uses id 0, port 9445, data ports 9448 to 10000 and load factor
                // 6; the same defaults appear in checkVmAgentExistingOnHost and buildErrorMessage.
                th = new TransporterHost().setId(ID_DEFAULT_SAMPLE)
                        .setType(TransporterHost.TYPE.GENERIC)
                        .setName(vmName == null ? "vm agent" : vmName)
                        .setHost(host).setPort(9445).setDataPortRangeStart(9448)
                        .setDataPortRangeEnd(10000).setLoadFactor(6)
                        .setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO)
                        .setRuntimeInfo(ri);
            }

            pingTransporterRequest.setTransporterHost(th);
            // Quick-detection retries and timeout keep a probe of an unreachable host short.
            pingTransporterRequest.setRetries(ProbeTransporterRequest.RETRY_FOR_QUICK_DETECTION);
            pingTransporterRequest.setTimeoutInMilliseconds(ProbeTransporterRequest.TIMEOUT_IN_MILLISECONDS_FOR_QUICK_DETECTION);

            PingTransporterResponse pingTransporterResponse = ping(pingTransporterRequest);
            // The error message names the host and port 9445, the port the built host is given.
            if (pingTransporterResponse.getError() != null) {
                String message = buildErrorMessage(pingTransporterResponse.getError(), th.getName(), host, 9445);
                throw new TransporterServiceException(message);
            }
            // The key and fingerprint from the probe are copied into the host's runtime info, so
            // the returned object carries them even if it was never saved.
            th.getRuntimeInfo().setKey(pingTransporterResponse.getKey())
                    .setFingerprint(pingTransporterResponse.getFingerprint());
            return th;
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Probes for a VM agent at an IPv4 address without storing anything; any other form of host
     * string returns false at once.
     */
    public boolean checkVmAgentExistingOnHost(String host) throws TransporterServiceException {
        try {
            // Hostnames and invalid addresses give false; a null host makes matches throw a
            // NullPointerException, which the catch below wraps.
            if (!validateIpV4(host)) {
                return false;
            }
            PingTransporterRequest pingTransporterRequest = new PingTransporterRequest();
            RuntimeInfo ri = new RuntimeInfo();
            TransporterHost th = new TransporterHost().setId(ID_DEFAULT_SAMPLE)
                    .setType(TransporterHost.TYPE.GENERIC)
                    .setName("vm agent")
                    .setHost(host).setPort(9445).setDataPortRangeStart(9448)
                    .setDataPortRangeEnd(10000).setLoadFactor(6)
                    .setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO)
                    .setRuntimeInfo(ri);

            pingTransporterRequest.setTransporterHost(th);
            // The builder sets all four quick-detection limits (timeout, retries, write timeout
            // and retry interval) so the probe ends quickly.
            ProbeTransporterRequest.ProbeTransporterRequestBuilder builder = ProbeTransporterRequest.builder();
            builder.timeoutInMilliseconds(ProbeTransporterRequest.TIMEOUT_IN_MILLISECONDS_FOR_QUICK_DETECTION)
                    .retries(ProbeTransporterRequest.RETRY_FOR_QUICK_DETECTION)
                    .writeTimeoutInMilliseconds(ProbeTransporterRequest.WRITE_TIMEOUT_IN_MILLISECONDS_FOR_QUICK_DETECTION)
                    .retryIntervalInMilliseconds(ProbeTransporterRequest.RETRY_INTERVAL_IN_MILLISECONDS_FOR_QUICK_DETECTION);
            // The probe passes no proxy, so the host is contacted directly.
            ProbeTransporterResponse response = transporterDiscoveryService.probeTransporter(th, null, builder);
            return response.isAvailable();
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Builds a localized message from a header naming the VM and a part chosen by error type. Only
     * the refused and no-response parts include the host and port; errors not listed get the
     * generic part.
     */
    public String buildErrorMessage(PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR error, String vmName, String host, Integer port) {
        String firstPart = Lang.get("services.vm.agent.connection.certificate.can.not.establish.connection", vmName);
        String secondPart;
        switch (error) {
            case CONNECTION_REFUSED:
                secondPart = Lang.get("services.vm.agent.connection.connection.refused", host, port);
                break;
            case CERTIFICATE_EXPIRED:
                secondPart =  Lang.get("services.vm.agent.connection.certificate.expired");
                break;
            case RESPONSE_ABSENT:
                secondPart = Lang.get("services.vm.agent.connection.no.response", host, port);
                break;
            case CERTIFICATE_CHANGED:
                secondPart = Lang.get("services.vm.agent.connection.certificate.changed");
                break;
            default:
                secondPart = Lang.get("services.vm.agent.connection.other");
        }
        // The two parts are joined with no separator between them.
        return firstPart.concat(secondPart);
    }

    /**
     * REQUIRES_NEW runs the lookup in its own read-only transaction and suspends any transaction
     * the caller has; noRollbackFor Throwable keeps failures from marking a rollback.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public TransporterHost getByVmVid(String vmVid) throws TransporterServiceException {
        try {
            return gr.getSingleByAttribute(TransporterHost.class, null, new Object[]{"vmVid", vmVid});
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Runs in a new transaction that rolls back on any Throwable; name may be null and is stored
     * as given.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void updateName(TransporterHost th, @N String name)  throws TransporterServiceException {
        try {
            // Reattaching first puts the host under the new transaction, so the change to its name
            // is saved.
            th = gr.reattach(th);
            th.setName(name);
            // Flushes at once so the change reaches the database before the alert is logged and
            // the transaction commits.
            gr.saveAndFlush(th);
            // The info alert is prefixed with the host and carries the new name as its argument.
            alerter.l7info(Options.prefixedBy(th),"services.transporter.name.updated", name);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Uploads a hostname script to the VM agent, runs it, and returns the last non-empty output
     * line as the computer name, or null if there is none.
     */
    public String getComputerNameViaVmAgent(TransporterHost th) throws TransporterServiceException {
        String name = null;
        try {
            th = gr.reattach(th);

            // Any host that is not a Linux transporter is treated as Windows and gets the batch
            // script.
            boolean isWindows = !th.isLinuxTransporter();
            String scriptName = isWindows ? GET_HOST_NAME_BAT : GET_HOST_NAME_SH;
            // The script is loaded from the scripting/rts/file/ resource folder and uploaded, run
            // and removed as the same UploadResource.
            UploadResource script = new UploadResource(scriptName, "scripting/rts/file/", true);

            manageTransporterOperation.uploadScriptViaVmAgent(th, script);
            String dumpStreamString = manageTransporterOperation.executeScriptViaVmAgent(th, script);
            // the host name is taken from the last line of the script output
            String[] array = dumpStreamString.split(System.lineSeparator());
            // split drops trailing empty strings, so output ending in a line separator still
            // yields the name; completely empty output yields one empty element, and name stays
            // null.
            if (array.length > 0 && !StringUtils.isEmpty(array[array.length - 1])) {
                // Removes any leftover newline, as happens on Windows where the split is on CRLF:
                // for "a\r\nhost1\n" this gives "host1".
                name = array[array.length - 1].replace("\n", "");
            }
            manageTransporterOperation.removeScriptViaVmAgent(th, script);
            return name;
        } catch (Exception t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Raises a warning alarm when an accessible host's certificate is exactly 30, 15 or 5 days
     * from expiry. Nothing is done when the trust-expired setting is on.
     */
    public void showAlarmForExpiredCert () throws TransporterServiceException {
        try {
            // With trust enabled, expiry does not matter, so no host is probed.
            if (trustExpiredSelfSignedCertificate()) {
                return;
            }
            Collection<TransporterHost> transporterHosts = getAllTransporters();
            for (TransporterHost th : transporterHosts) {
                // Only hosts in OK state are probed; hosts in any other state are skipped.
                if (th.getState() != Stateful.STATE.OK) {
                    continue;
                }
                TransporterHost proxyTransporter = null;
                // A VM agent's proxy is looked up through its inventory VM; other hosts take the
                // proxy from their deployment info.
                if (th.getType() == TransporterHost.TYPE.VMAGENT) {
                    proxyTransporter = getProxyTransporterForVmAgent(gr, th);
                } else {
                    proxyTransporter = th.getProxyTransporterFromDeploymentInfo(gr);
                }
                // Each probe uses default builder settings, unlike the quick-detection probe in
                // checkVmAgentExistingOnHost.
                ProbeTransporterResponse response = transporterDiscoveryService.probeTransporter(th, proxyTransporter, ProbeTransporterRequest.builder());
                // Hosts with a probe error or no certificate are skipped without an alarm.
                if (response.getTransporterError() != null || response.getCertificate() == null) {
                    continue;
                }
                X509Certificate certificate = response.getCertificate();
                DateTime validTo = new DateTime(certificate.getNotAfter());
                // Adds one to the helper's day difference: if the helper reports 29 days,
                // expireDays is 30 and a warning fires, while 28 gives 29 and nothing happens.
                long expireDays = DatetimeUtils.getDateDifferenceDays(DateTime.now().getMillis(), validTo.getMillis()) + 1;

                // Exact matches only, so each threshold can raise at most one alarm for a given
                // certificate.
                if (expireDays == EXPIRATION_WARNING_30_DAYS || expireDays == EXPIRATION_WARNING_15_DAYS || expireDays == EXPIRATION_WARNING_5_DAYS) {
                    // Looks up the most recent EventError74 for this host to choose between
                    // raising a new alarm and reopening the old one.
                    Event expiredTransporterEvent = alerter.getLastEventFor(th, EventError74.class);
                    AbstractEvent alarm = new EventError74(th, validTo);
                    // With no earlier event, a new non-transient warning alarm is raised for the
                    // transporter source.
                    if (expiredTransporterEvent == null) {
                        alerter.alarmWarning(EventConstants.SOURCE.TRANSPORTER, alarm.setTransient(false));
                    } else if (expiredTransporterEvent.getDismissed()) {
                        alerter.updateTitleAndDescriptionAndResetDismissed(expiredTransporterEvent, alarm.getTitle(), alarm.getDescription());
                    }
                }
            }
        } catch (Exception t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Switches DEBUG hosts whose disable date has passed back to AUTO and clears that date.
     */
    public void checkAndDisableDebugLogging() throws TransporterServiceException {
        try {
            Collection<TransporterHost> transporterHosts = transporterHostService.getTransportersByLoggingLevel(TransporterHost.LOGGING_LEVEL.DEBUG);
            for (TransporterHost tr : transporterHosts) {
                // Hosts with no disable date count as not expired and stay in DEBUG.
                if (isExpiredDebugLogging(tr.getDisableDebugLoggingDate())) {
                    tr.setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO);
                    tr.setDisableDebugLoggingDate(null);
                }
            }
            // Saves the whole DEBUG collection, hosts left unchanged included.
            gr.save(transporterHosts);
        } catch (Exception t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Returns false for a null date. Otherwise the date is first moved between the configured and
     * detected time zones when they differ, and then compared with now.
     */
    public boolean isExpiredDebugLogging(DateTime disableDebugLoggingDate) {
        if (disableDebugLoggingDate == null) {
            return false;
        }
        SystemFormatsInfo systemFormats = systemFormatsResolver.getSystemFormatsInfo();
        String defaultTimezone = systemFormats.getDefaultTimezone();
        String detectTimezone = timezoneManagementService.detectTimezone();

        // Conversion happens only when a fixed time zone is configured and it differs from the
        // detected one; automatic detection, or a matching zone, compares the date as stored.
        if (!"AUTOMATIC_DETECTION".equalsIgnoreCase(defaultTimezone) && !defaultTimezone.equalsIgnoreCase(detectTimezone)) {
            DateTimeZone timezone = DateTimeZone.forTimeZone(TimeZone.getTimeZone(defaultTimezone));
            DateTime disableDebugLoggingDateTz = DatetimeUtils.changeTimezone(disableDebugLoggingDate, timezone);
            disableDebugLoggingDate = DatetimeUtils.toTimezone(disableDebugLoggingDateTz, detectTimezone);
        }
        // Expired means the date, after any conversion, is before the current instant.
        return disableDebugLoggingDate.isBeforeNow();
    }

    /**
     * Reads the setting as master through RunAsClosure, with true as the second argument; the
     * result is unboxed from the closure's return value.
     */
    public boolean trustExpiredSelfSignedCertificate() {
        return (Boolean) new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                Boolean value = settingsService.getBooleanValue("system.transporter.trust.certificate.expired", true);
                return (T) value;
            }
        }.runAsMasterNoException();
    }

    /**
     * Same master-level read as trustExpiredSelfSignedCertificate, for the pre-shared key setting,
     * with false as the second argument.
     */
    public boolean isPresharedKeyEnabled() {
        return (Boolean) new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                Boolean value = settingsService.getBooleanValue("system.transporter.enforce.usage.of.preshared.key", false);
                return (T) value;
            }
        }.runAsMasterNoException();
    }

    /**
     * Same master-level read, for the accept-all-certificates setting, with false as the second
     * argument.
     */
    public boolean isAllowAnyCertificate() {
        return (Boolean) new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                Boolean value = settingsService.getBooleanValue("system.transporter.accept.all.transporter.certificate", false);
                return (T) value;
            }
        }.runAsMasterNoException();
    }

    private boolean validateIpV4(String ip) {
        // Each octet alternative covers one range: 0 alone, 1 to 199, 2 to 249 by way of 2
        // followed by an optional 0 to 4 and an optional digit, 250 to 255, and 3 to 99.
        final String PATTERN = "^((0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)\\.){3}(0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)$";
        return ip.matches(PATTERN);
    }

    /**
     * Returns null when the agent has no VM vid or the inventory item does not implement
     * ProxyTransporterAware; the caller then probes without a proxy.
     */
    private TransporterHost getProxyTransporterForVmAgent(GenericResolver gr, TransporterHost th) throws TransporterServiceException {
        if (th.getVmVid() != null) {
            Identifiable sourceItem = InventoryUtils.getExisting(gr, th.getVmVid());
            // The proxy comes from the VM object; lookup failures are wrapped in
            // TransporterServiceException.
            if (sourceItem instanceof ProxyTransporterAware) {
                try {
                    return ((ProxyTransporterAware) sourceItem).getProxyTransporterFromVm(gr);
                } catch (Exception e) {
                    throw new TransporterServiceException(e);
                }
            }
        }
        return null;
    }

    /**
     * Returns two reasons, which may be null: one for a repository that uses this host and one for
     * a VMware job that needs its vSphere capability. In master-tenant mode both are filled in
     * from the host's copies in each tenant.
     */
    public CapabilitiesCheckResponseDto checkCapabilitiesInUse(TransporterHost th) throws TransporterManagementException {
        try {
            // Single-element arrays because the anonymous RunAsClosure can capture only
            // effectively final variables, and an array element can still be written from inside
            // it.
            String[] repositoryReason = {null};
            String[] vmwareVsphereSupportReason = {null};

            // Without multitenancy, and for a non-master tenant, both checks run directly against
            // this host.
            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                // The master tenant checks its own repositories first; the job check then runs
                // only against tenant copies of the host.
                if (MultitenancyInfoService.isMasterTenant()) {
                    repositoryReason[0] = checkRepositoryReferenceInUse(th, null);
                    List<Tenant> tenants = tenantService.getAllTenant(false);
                    // Stops visiting tenants once both reasons are set, since only the first
                    // reason of each kind is reported.
                    for (final Tenant tenant : tenants) {
                        if (repositoryReason[0] != null && vmwareVsphereSupportReason[0] != null) {
                            break;
                        }
                        // Runs as system in the tenant's context so the lookup and checks see that
                        // tenant's data; errors are not thrown from here, going by the NoException
                        // name of the run method.
                        new RunAsClosure() {
                            @Override
                            public <T> T execute() throws Exception {
                                // Finds the tenant's copy of this host by the masterTenantVid
                                // attribute, matched against this host's vid; tenants without a
                                // copy add nothing.
                                TransporterHost tenantTransporter = gr.getSingleByAttribute(TransporterHost.class, null,
                                        new Object[]{"masterTenantVid", InventoryTypeService.toVid(th)});
                                if (tenantTransporter != null) {
                                    // Fills only reasons that are still empty, so the earliest
                                    // tenant's reason is the one kept.
                                    if (repositoryReason[0] == null) {
                                        repositoryReason[0] = checkRepositoryReferenceInUse(tenantTransporter, tenant);
                                    }
                                    if (vmwareVsphereSupportReason[0] == null) {
                                        vmwareVsphereSupportReason[0] = checkJobReferenceInUse(tenantTransporter, tenant);
                                    }
                                }
                                return null;
                            }
                        }.runAsSystemNoException(tenant.getUuid());
                    }
                } else {
                    // Non-master tenant: the host is checked only within this tenant, and the
                    // messages name the repository or job, not a tenant.
                    repositoryReason[0] = checkRepositoryReferenceInUse(th, null);
                    vmwareVsphereSupportReason[0] = checkJobReferenceInUse(th, null);
                }
            }  else {
                repositoryReason[0] = checkRepositoryReferenceInUse(th, null);
                vmwareVsphereSupportReason[0] = checkJobReferenceInUse(th, null);
            }
            return new CapabilitiesCheckResponseDto(repositoryReason[0], vmwareVsphereSupportReason[0]);
        } catch (Throwable t) {
            throw new TransporterManagementException(t);
        }
    }

    /**
     * Only the first referenced repository is used. With no tenant, the message names that
     * repository; with a tenant, it names the tenant instead. A null or empty list gives null.
     */
    private String checkRepositoryReferenceInUse(TransporterHost th, @N Tenant localTenant) throws BackupServiceException {
        String repositoryReason = null;
        List<BackupRepository> repositories = backupService.getRepositoriesReferencedBy(th);
        if (repositories != null && !repositories.isEmpty()) {

            // The loop always breaks after one pass, so it acts as a take-first.
            for (BackupRepository repository : repositories) {
                if (localTenant == null) {
                    repositoryReason = Lang.get("service.transporter.check.capabilities.in.use.by.repository", repository.getName());
                } else {
                    repositoryReason = Lang.get("service.transporter.check.capabilities.in.use.by.tenant", localTenant.getName());
                }
                break;
            }
        }
        return repositoryReason;
    }

    /**
     * Checks jobs holding load on this host and jobs that depend on it. If none applies, it checks
     * whether an automatic-selection VMware job needs this host as the last vSphere-capable
     * transporter.
     */
    private String checkJobReferenceInUse(TransporterHost th, @N Tenant localTenant) throws JobServiceException {
        String vmwareVsphereSupportReason = null;
        // Dependent jobs of every filter type are fetched; only the blocking ones are checked
        // below.
        GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(th, Job.FILTER_TYPE.ALL));
        // Jobs currently holding load on this transporter are checked first, ahead of the blocking
        // dependents.
        List<Long> runningJobIds = transporterLoadManagerService.getAssignedJobs(th);
        List<Job> runningJobs = gr.get(Job.class, runningJobIds);
        List<Job> checkingJobs = new ArrayList<>();
        checkingJobs.addAll(runningJobs);
        checkingJobs.addAll(response.getBlockingJobs());
        // The first VMware job that selects transporters sets the reason, and the loop stops
        // there.
        for (Job job : checkingJobs) {
            if (!isVmwareJobThatHasTransporterSelection(job)) {
                continue;
            }
            if (localTenant == null) {
                vmwareVsphereSupportReason = Lang.get("service.transporter.check.capabilities.in.use.by.job", job.getName());
            } else {
                vmwareVsphereSupportReason = Lang.get("service.transporter.check.capabilities.in.use.by.tenant", localTenant.getName());
            }
            break;
        }
        // A direct job reference takes priority over the last-transporter check below.
        if (vmwareVsphereSupportReason != null) {
            return vmwareVsphereSupportReason;
        }

        // An AUTO-selection VMware job matters only if removing this host's capability would leave
        // no other allowed vSphere-capable transporter.
        Job vmwareJobWithAutomaticTransporterSelection = hasOneVmwareJobWithAutomaticTransporterSelection();
        if (vmwareJobWithAutomaticTransporterSelection != null && isLastVmwareVsphereSupportTransporter(th)) {
            if (localTenant == null) {
                vmwareVsphereSupportReason = Lang.get("service.transporter.check.capabilities.in.use.by.job", vmwareJobWithAutomaticTransporterSelection.getName());
            } else {
                vmwareVsphereSupportReason = Lang.get("service.transporter.check.capabilities.in.use.by.tenant", localTenant.getName());
            }
        }
        return vmwareVsphereSupportReason;
    }

    /**
     * Assumes every VMware job that passes the type check has job options, since getJobOptions()
     * is dereferenced without a null check.
     */
    private Job hasOneVmwareJobWithAutomaticTransporterSelection() {
        // loads all jobs and returns the first VMware job with automatic transporter selection
        List<Job> allJobs = gr.getAll(Job.class);
        for (Job job : allJobs) {
            if (isVmwareJobThatHasTransporterSelection(job) && JobOptions.TRANSPORTER_TYPE.AUTO.equals(job.getJobOptions().getTransporterType())) {
                return job;
            }
        }
        return null;
    }

    /**
     * Returns true when no other stored host reports vSphere support with the capability allowed;
     * that includes the case where this is the only host.
     */
    private boolean isLastVmwareVsphereSupportTransporter(TransporterHost th) {
        List<TransporterHost> transporterHosts = gr.getAll(TransporterHost.class);
        // Excludes this host by id, so a stale or detached instance of the same host is also
        // excluded.
        transporterHosts.removeIf(transporterHost1 -> transporterHost1.getId().equals(th.getId()));
        // any other transporter with allowed vSphere support means th is not the last one
        for (TransporterHost transporterHost : transporterHosts) {
            // an unset capability flag counts as allowed
            boolean allowVmwarevSphereCapability = transporterHost.getAllowVmwarevSphereCapability() == null || transporterHost.getAllowVmwarevSphereCapability();
            if (transporterHost.getRuntimeInfo().isVmwarevSphereSupport() && allowVmwarevSphereCapability) {
                return false;
            }
        }
        // Reached only when no other host qualified.
        return true;
    }

    /**
     * VMware jobs count unless they are backup copy, replica failover or real-time replica
     * failover jobs; the other three checks use this rule to decide which jobs select
     * transporters.
     */
    private boolean isVmwareJobThatHasTransporterSelection(Job job) {
        return CommonConstants.HvType.VMWARE.equals(job.getHvType())
                && job.getType() != Job.TYPE.BACKUP_COPY && job.getType() != Job.TYPE.REPLICA_FAILOVER
                && job.getType() != Job.TYPE.REAL_TIME_REPLICA_FAILOVER;
    }

    /**
     * Only GENERIC, UNIVERSAL and PHYSICAL hosts qualify; every other type returns false.
     */
    public boolean canBeUsedForPhysical(TransporterHost transporterHost) {
        TransporterHost.TYPE type = transporterHost.getType();
        return type == TransporterHost.TYPE.GENERIC || type == TransporterHost.TYPE.UNIVERSAL || type == TransporterHost.TYPE.PHYSICAL;
    }
}
