/*
 * Builds a diagnostic bundle for the product's registration flow and writes it as a zip file
 * holding a single JSON entry, "metadata.txt". run first gathers all metadata in memory, then
 * creates the file. The metadata covers the local OS and hardware, the requesting user, product
 * version and deployment id, license limits, per-hypervisor job allocation counts, discovered
 * hosts and backup repositories. Job allocation totals are built by collectAllocationInfo, which
 * adds each job's VMs and hosts into shared per-hypervisor sets and socket counters. Repeats
 * across jobs are therefore counted only once.
 */
package com.company.product.services.registration.core.operations;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.api.support.crmBundle.CrmBundleConstants;
import com.company.product.api.support.crmBundle.CrmBundleMetadata;
import com.company.product.api.support.crmBundle.DiscoveredBackupRepositoryInfo;
import com.company.product.api.support.crmBundle.DiscoveredHostInfo;
import com.company.product.api.support.crmBundle.HardwareInfo;
import com.company.product.api.support.crmBundle.InventoryInfo;
import com.company.product.api.support.crmBundle.JobAllocationInfo;
import com.company.product.api.support.crmBundle.LicenseInfo;
import com.company.product.api.support.crmBundle.LocalHostInfo;
import com.company.product.api.support.crmBundle.OsInfo;
import com.company.product.api.support.crmBundle.ProductDeploymentInfo;
import com.company.product.api.support.crmBundle.UserInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.CollectSupportInformationForBackupRepositoriesResponse;
import com.company.product.services.backup.core.dto.BackupRepositoryInfo;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHypervisorHostsResponse;
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.call.JobObjectSourceInfoResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobHostInfo;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.licensing.core.integration.LicensingIntegration;
import com.company.product.services.licensing.license.LicenseService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.registration.core.RegistrationServiceException;
import com.company.product.services.registration.core.call.CreateCrmBundleRequest;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.stream.JsonWriter;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CreateCrmBundleOperation {

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private LicenseService licenseService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    private BackupService backupService;

    @Autowired
    private ConfigurationInfoService configurationInfoService;

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private GenericResolver gr;

    /**
     * Used to find the LicensingIntegration for a job's hypervisor type, which reports the job's
     * source hosts and VMs.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Written into every bundle's metadata so a reader of the bundle can tell which layout it
     * follows.
     */
    private static final int BUNDLE_FORMAT_VERSION = 1;


    /**
     * Metadata is built fully before any file exists, so a failure while collecting information
     * leaves nothing on disk. Every failure, including errors, reaches the caller wrapped in
     * RegistrationServiceException. When a failure comes from createCrmMetadata, that exception is
     * wrapped a second time here.
     */
    public File run(CreateCrmBundleRequest request) throws RegistrationServiceException {
        try {
            CrmBundleMetadata metadata = createCrmMetadata(
                request.getUser(),
                request.getTransferType(),
                request.getOrderType()
            );

            File cbFile = writeCrmBundle(metadata);

            // Logs the bundle path together with the random bundle UUID so the file can be matched
            // to its metadata later.
            alerter.l7info(
                "services.registration.crm.bundle.generated",
                new Object[] { cbFile.getAbsolutePath(), metadata.getUuid() }
            );

            return cbFile;
        } catch (Throwable t) {
            throw new RegistrationServiceException(t);
        }
    }

    /**
     * Returns the finished zip file. Failures are not rethrown: the stream is finished and closed
     * if it was opened, the partial file is deleted, and null is returned.
     */
    private File writeCrmBundle(CrmBundleMetadata metadata) throws IOException {
        File cbFile = null;
        ZipOutputStream zos = null;
        try {
            // create zip file
            cbFile = createOutputFile();
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(cbFile)));

            // metadata
            addMetadataToBundle(metadata, zos);

            // close the stream
            zos.closeEntry();
            // The entry must be closed and the stream finished before closing so the zip central
            // directory is written; without it the archive is unreadable.
            zos.finish();
            zos.close();
        } catch (Throwable t) {
            if (zos != null) {
                zos.finish();
                zos.close();
            }
            // deleteQuietly accepts null, which covers a failure inside createOutputFile before
            // any file existed.
            FileUtils.deleteQuietly(cbFile);
            cbFile = null;
        }
        return cbFile;
    }

    /**
     * Assembles the metadata tree in memory; the nested info objects are attached to their parents
     * first and filled afterwards, so later setters still reach the shared instances. Any
     * Exception from the collaborators is wrapped in RegistrationServiceException.
     */
    private CrmBundleMetadata createCrmMetadata(
        User user,
        CrmBundleConstants.TRANSFER_TYPE transferType,
        CrmBundleConstants.ORDER_TYPE orderType
    )
    throws RegistrationServiceException
    {
        try {
            // basic info
            CrmBundleMetadata metadata = new CrmBundleMetadata()
                .setUuid(UUID.randomUUID().toString())
                .setVersion(BUNDLE_FORMAT_VERSION)
                .setOrderType(orderType)
                .setTransferType(transferType);

            // os info
            OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            String localHostType = OsUtils.detectLocalHostType().toString();
            OsInfo osInfo = new OsInfo().setName(OsUtils.getOsName())
                                        .setArch(os.getArch())
                                        .setVersion(os.getVersion());
            LocalHostInfo localHostInfo = new LocalHostInfo();
            metadata.setLocalHostInfo(localHostInfo);
            // The host is flagged as an EC2 instance only when the configuration service returns a
            // non-null local instance id.
            boolean isAwsEc2Flag = (configurationInfoService.getLocalEc2InstanceId()!=null);
            localHostInfo.setHostType(localHostType)
                         .setOsInfo(osInfo)
                         .setAwsEc2Instance(isAwsEc2Flag);

            // user info
            UserInfo userInfo = new UserInfo(user.getFullName(), user.getEmail());
            metadata.setUserInfo(userInfo);

            // product deployment
            ProductDeploymentInfo productDeploymentInfo = new ProductDeploymentInfo();
            ProductVersion productVersion = VersionService.getProductVersion();
            String description = Lang.get(
                "services.registration.crm.bundle.description",
                new Object[] { productVersion.getProductName(), productVersion.getVersion() }
            );
            metadata.setProductDeploymentInfo(productDeploymentInfo)
                    .setDescription(description);

            productDeploymentInfo.setVersion(productVersion.getVersion())
                                 .setBuild(productVersion.getBuild());
            String deploymentUuid = configurationInfoService.getProductInstallationUuid();
            productDeploymentInfo.setDeploymentUuid(deploymentUuid);

            // mt mode
            boolean isMtEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
            productDeploymentInfo.setMultitenancyEnabled(isMtEnabled);

            // license info
            LicenseInfo licenseInfo = new LicenseInfo();
            productDeploymentInfo.setLicenseInfo(licenseInfo);

            LicenseInfoResponse licenseInfoResponse = this.licensingService.getLicenseInfo();
            ProductLicense activeLicense = this.licenseService.getActiveProductLicense();
            // Without an active license an empty map is used, so every count below falls back to
            // 0, and the license uuid and owner are null.
            Map<String, String> properties = activeLicense != null ?
                activeLicense.getProperties() :
                Collections.emptyMap();
            // NumberUtils.toInt and toLong return the given default for a missing or unparsable
            // property, e.g. "12" gives 12 but null or "abc" gives 0, so a malformed license
            // property never aborts the bundle.
            licenseInfo
                    .setType(licenseInfoResponse.getType())
                    .setPurpose(licenseInfoResponse.getPurpose())
                    .setVendor(licenseInfoResponse.getVendor())
                    .setUuid(activeLicense != null ? activeLicense.getUuid() : null)
                    .setOwnerName(activeLicense != null ? activeLicense.getOwnerName() : null)
                    .setEc2InstanceCount(NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.EC2_INSTANCE_COUNT.toString()), 0))
                    .setPhysicalServerCount(NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.PHYSICAL_SERVER_COUNT.toString()), 0))
                    .setOffice365UserCount(NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.OFFICE365_USER_COUNT.toString()), 0))
                    .setVmCount(NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.VM_COUNT.toString()), 0))
                    .setSocketCount(NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.SOCKET_COUNT.toString()), 0))
                    .setSocketCountForRtr(NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.SOCKET_COUNT_FOR_RTR.toString()), 0))
                    .setVmCountForRtr(NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.VM_COUNT_FOR_RTR.toString()), 0))
                    .setOracleDatabaseCount(NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.ORACLE_DATABASE_COUNT.toString()), 0))
                    .setTotalNasSize(NumberUtils.toLong(properties.get(LicensingConstants.PROPERTY.TOTAL_NAS_SIZE.toString()), 0L))
                    .setVmCountForMonitoring(NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.VM_COUNT_FOR_MONITORING.toString()), 0))
                    .setSocketCountForMonitoring(NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.SOCKET_COUNT_FOR_MONITORING.toString()), 0))
            ;

            // job info
            Map<CrmBundleConstants.HV_TYPE, JobAllocationInfo> jobAllocationInfoMap = collectJobAllocationInfo();
            productDeploymentInfo.setJobAllocationInfoMap(jobAllocationInfoMap);

            // hardware info
            HardwareInfo hardwareInfo = new HardwareInfo();
            localHostInfo.setHardwareInfo(hardwareInfo);
            // The cast to com.sun.management.OperatingSystemMXBean is what makes
            // getTotalPhysicalMemorySize available; the standard java.lang.management interface
            // lacks it.
            hardwareInfo.setCpuCount(os.getAvailableProcessors())
                        .setPhysicalMemorySize(os.getTotalPhysicalMemorySize());

            // inventory info
            InventoryInfo inventoryInfo = new InventoryInfo();
            productDeploymentInfo.setInventoryInfo(inventoryInfo);
            // Both inventory collections call into other services; their exceptions propagate and
            // abort the whole metadata build.
            Map<CrmBundleConstants.HV_TYPE, List<DiscoveredHostInfo>> hostInfoMap = collectHostInventoryInfo();
            inventoryInfo.setHostInfoMap(hostInfoMap);
            List<DiscoveredBackupRepositoryInfo> backupRepositoryInfoList = collectBackupRepositoryInventoryInfo();
            inventoryInfo.setBackupRepositoryInfoList(backupRepositoryInfoList);

            // return metadata
            return metadata;
        } catch (Exception e) {
            throw new RegistrationServiceException(e);
        }
    }

    /**
     * Copies capacity and free space as reported and turns the other two fields into strings with
     * String.valueOf, so a null value becomes the text "null". An empty repository list yields an
     * empty list, not null.
     */
    private List<DiscoveredBackupRepositoryInfo> collectBackupRepositoryInventoryInfo()
    throws BackupServiceException
    {
        // load all repositories
        CollectSupportInformationForBackupRepositoriesResponse repositoriesResponse = backupService.collectSupportInformationForBackupRepositories();

        // loop and add
        List<DiscoveredBackupRepositoryInfo> backupRepositoryInfoList = new ArrayList<>();
        for (BackupRepositoryInfo backupRepositoryInfo : repositoriesResponse.getRepositoryInfoList()) {
            DiscoveredBackupRepositoryInfo discoveredBackupRepositoryInfo = new DiscoveredBackupRepositoryInfo()
                .setCapacity(backupRepositoryInfo.getCapacity())
                .setFree(backupRepositoryInfo.getFree())
                .setLocation(String.valueOf(backupRepositoryInfo.getType()))
                .setType(String.valueOf(backupRepositoryInfo.getDataStorageType()));
            backupRepositoryInfoList.add(discoveredBackupRepositoryInfo);
        }

        // return
        return backupRepositoryInfoList;
    }


    /**
     * Groups discovered hosts by the bundle's hypervisor enum, converting each
     * CommonConstants.HvType key through DtoHelperService.
     */
    private Map<CrmBundleConstants.HV_TYPE, List<DiscoveredHostInfo>> collectHostInventoryInfo() {
        // load all hypervisor hosts
        CollectSupportInformationForHypervisorHostsResponse hypervisorInfoResponse = hypervisorDiscoveryService.collectSupportInformationForHypervisorHosts();

        // loop and add
        Map<CrmBundleConstants.HV_TYPE, List<DiscoveredHostInfo>> hostInfoMap = new HashMap<>();
        for (CommonConstants.HvType hvType : hypervisorInfoResponse.getHostInfo().keySet()) {
            List<DiscoveredHostInfo> hostInfoList = new ArrayList<>();
            // The list is stored before it is filled, and the same reference is then appended to,
            // so a hypervisor type with no hosts still appears with an empty list.
            hostInfoMap.put(DtoHelperService.convertTo(CrmBundleConstants.HV_TYPE.class, hvType), hostInfoList);

            for (HostInfo hostInfo : hypervisorInfoResponse.getHostInfo().get(hvType)) {
                DiscoveredHostInfo discoveredHostInfo = new DiscoveredHostInfo()
                    .setHwVersion(hostInfo.getHwVersion())
                    .setSocketCount(hostInfo.getSocketCount())
                    .setVmCount(hostInfo.getVmCount())
                    .setSocketCountForRtr(hostInfo.getSocketCountForRtr())
                    .setVmCountForRtr(hostInfo.getVmCountForRtr())
                    .setVmTemplateCount(hostInfo.getVmTemplateCount())
                ;
                hostInfoList.add(discoveredHostInfo);
            }
        }

        return hostInfoMap;
    }

    /**
     * Counts distinct VMs and total sockets of distinct hosts protected by jobs, per hypervisor
     * type. Backup and replication jobs share one group of tallies, real-time replication has its
     * own, and every other job type is ignored. Example: two backup jobs on the same 2-socket host
     * covering VMs {a,b} and {b,c} give 2 sockets and 3 VMs, not 4 and 4.
     */
    public Map<CrmBundleConstants.HV_TYPE, JobAllocationInfo> collectJobAllocationInfo()
            throws Exception {
        Map<CrmBundleConstants.HV_TYPE, JobAllocationInfo> jobAllocationInfoMap = new HashMap<>();

        // backup + replication
        Map<CrmBundleConstants.HV_TYPE, Set<String>> vmCountedMap = new HashMap<>();
        Map<CrmBundleConstants.HV_TYPE, Set<String>> hostCountedMap = new HashMap<>();
        // Each int[] holds a single running total, so the lambda in collectAllocationInfo can add
        // to it even though local variables it captures must be effectively final.
        Map<CrmBundleConstants.HV_TYPE, int[]> socketCountedMap = new HashMap<>();

        // realtime replication
        Map<CrmBundleConstants.HV_TYPE, Set<String>> realtimeReplicationVmCountedMap = new HashMap<>();
        Map<CrmBundleConstants.HV_TYPE, Set<String>> realtimeReplicationHostCountedMap = new HashMap<>();
        Map<CrmBundleConstants.HV_TYPE, int[]> realtimeReplicationSocketCountedMap = new HashMap<>();

        // build map
        List<Job> jobs = gr.getAllSortedByName(Job.class);
        for (Job job : jobs) {
            if (job.getType() == Job.TYPE.REPLICATION || job.getType() == Job.TYPE.BACKUP) {
                collectAllocationInfo(job, vmCountedMap, hostCountedMap, socketCountedMap);
            } else if (job.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
                collectAllocationInfo(job, realtimeReplicationVmCountedMap, realtimeReplicationHostCountedMap, realtimeReplicationSocketCountedMap);
            }
        }

        // convert to final result
        for (CrmBundleConstants.HV_TYPE hvType : vmCountedMap.keySet()) {
            // collectAllocationInfo fills all three maps of a group under the same key, so a key
            // found in the VM map always has a socket counter here too.
            JobAllocationInfo jobAllocationInfo = new JobAllocationInfo()
                .setAllocatedSocketCount(socketCountedMap.get(hvType)[0])
                .setAllocatedVmCount(vmCountedMap.get(hvType).size())
            ;
            jobAllocationInfoMap.put(hvType, jobAllocationInfo);
        }
        // Real-time figures are merged into the entry already made for that hypervisor type, or a
        // new entry is made when only real-time jobs use it. In that case the backup and
        // replication counts keep whatever default JobAllocationInfo gives them.
        for (CrmBundleConstants.HV_TYPE hvType : realtimeReplicationVmCountedMap.keySet()) {
            JobAllocationInfo jobAllocationInfo;
            if (jobAllocationInfoMap.containsKey(hvType)) {
                jobAllocationInfo = jobAllocationInfoMap.get(hvType);
            }
            else {
                jobAllocationInfo = new JobAllocationInfo();
                jobAllocationInfoMap.put(hvType, jobAllocationInfo);
            }

            jobAllocationInfo
                .setAllocatedRealtimeReplicationSocketCount(realtimeReplicationSocketCountedMap.get(hvType)[0])
                .setAllocatedRealtimeReplicationVmCount(realtimeReplicationVmCountedMap.get(hvType).size())
            ;
        }

        // return final result
        return jobAllocationInfoMap;
    }

    /**
     * Adds one job's sources into the tallies of its group; the maps are shared across calls,
     * which is what lets repeats across jobs be detected.
     */
    private void collectAllocationInfo(Job job, Map<CrmBundleConstants.HV_TYPE, Set<String>> vmCountedMap, Map<CrmBundleConstants.HV_TYPE, Set<String>> hostCountedMap, Map<CrmBundleConstants.HV_TYPE, int[]> socketCountedMap)
            throws Exception {
        // The integration is chosen by the job's own hypervisor type; whatever
        // getJobObjectSourceInfo throws propagates and stops the whole count.
        LicensingIntegration integration = this.integrationLocatorService.getIntegrations(LicensingIntegration.class).get(job.getHvType());
        JobObjectSourceInfoResponse jobSources = integration.getJobObjectSourceInfo(job);

        Collection<JobHostInfo> jobHostSources = jobSources.getSourceHosts();
        List<LicensedUnitIdentifier> jobVmSources = jobSources.getSourceItems();

        // The key is converted once so the VM set, host set and socket counter of a job all use
        // the same bundle enum value.
        CrmBundleConstants.HV_TYPE hvType = DtoHelperService.convertTo(CrmBundleConstants.HV_TYPE.class, job.getHvType());

        // sets
        Set<String> vmCounted = vmCountedMap.computeIfAbsent(hvType, k -> new HashSet<>());
        Set<String> hostCounted = hostCountedMap.computeIfAbsent(hvType, k -> new HashSet<>());
        // computeIfAbsent creates the set or counter the first time a hypervisor type is seen, so
        // all three maps always share the same keys.
        int[] socketCounted = socketCountedMap.computeIfAbsent(hvType, k -> new int[]{0});

        // count vms
        jobVmSources.forEach(vm -> vmCounted.add(vm.toUuid()));

        // count sockets
        jobHostSources.stream()
                .filter(h -> (!hostCounted.contains(h.getIdentifier().toUuid())))
                .forEach(h -> {
                    hostCounted.add(h.getIdentifier().toUuid());
                    // A host's sockets are added only on its first appearance by UUID within the
                    // group, so a host shared by several jobs counts once.
                    socketCounted[0] += h.getSocketCount();
                });
    }

    /**
     * Writes the metadata as JSON with the shared Gson instance into a new zip entry.
     */
    private void addMetadataToBundle(CrmBundleMetadata metadata, ZipOutputStream zos) throws IOException {
        // create next entry
        zos.putNextEntry(new ZipEntry("metadata.txt"));

        // open json writer
        JsonWriter writer = SerializationUtils.createJsonWriter(zos);
        SerializationUtils.getSharedGsonInstance().toJson(metadata, CrmBundleMetadata.class, writer);
        // Flushing pushes the buffered JSON into the current entry before writeCrmBundle closes
        // it; the zip stream itself is finished and closed by the caller.
        writer.flush();
    }


    /**
     * The file is only named here, not created; FileOutputStream in writeCrmBundle creates it. The
     * name comes from a localized template filled with the current time.
     */
    private File createOutputFile() throws StorageFolderServiceException {
        // Get the current timestamp
        DateTime now = DatetimeUtils.getCurrentDatetime();

        // Render local filename
        String fileName = Lang.get(
                "services.registration.crm.bundle.default.fname",
                new Object[]{RenderingUtils.prettyDate(now, LocaleUtils.getTimestampFormat4())}
        );
        // The ".zip" suffix is added before rendering, so the final name is what
        // RenderingUtils.renderFilename makes of the full string, given "-" as its second
        // argument.
        String fullFileName = RenderingUtils.renderFilename(fileName + ".zip", "-");

        // Create the file
        return new File(storageFolderService.getFolder("temp"), fullFileName);
    }
}
