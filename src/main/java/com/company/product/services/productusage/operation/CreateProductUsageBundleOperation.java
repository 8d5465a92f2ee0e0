/*
 * Builds a usage-statistics snapshot of the running installation and writes it as a JSON entry
 * inside a new zip file in the temp storage folder. run drives the whole path:
 * createProductUsageMetadata calls one construct method per section (general, license and
 * deployment, users, discovered inventory, tenant inventory, jobs, NAS host, repositories,
 * inventory), and writeProductUsageBundle then serializes the filled metadata object. Each
 * construct method queries the injected services and the resolver afresh, keeps its own counters
 * and lists, and returns a finished section object. The sections share no state. A failure while
 * collecting reaches the caller as ProductUsageServiceException.
 */
package com.company.product.services.productusage.operation;

import com.company.product.api.licensing.LicensingConstants.LIMIT_MODE;
import com.company.product.api.licensing.LicensingConstants.MAINTENANCE_MODE;
import com.company.product.api.licensing.LicensingConstants.PROPERTY;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.api.support.productUsageBundle.AssignedEsxiHost;
import com.company.product.api.support.productUsageBundle.AssignedHypervCluster;
import com.company.product.api.support.productUsageBundle.AssignedHypervHost;
import com.company.product.api.support.productUsageBundle.AssignedPhysicalServer;
import com.company.product.api.support.productUsageBundle.AssignedPhysicalWorkstation;
import com.company.product.api.support.productUsageBundle.AssignedVmware;
import com.company.product.api.support.productUsageBundle.AwsAccount;
import com.company.product.api.support.productUsageBundle.DiscoveredHypervCluster;
import com.company.product.api.support.productUsageBundle.DiscoveredHypervHost;
import com.company.product.api.support.productUsageBundle.DiscoveredInventoryData;
import com.company.product.api.support.productUsageBundle.DiscoveredNutanixCluster;
import com.company.product.api.support.productUsageBundle.DiscoveredPhysicalServer;
import com.company.product.api.support.productUsageBundle.DiscoveredPhysicalWorkstation;
import com.company.product.api.support.productUsageBundle.DiscoveredVmwareCenterServer;
import com.company.product.api.support.productUsageBundle.DiscoveredVmwareStandaloneHost;
import com.company.product.api.support.productUsageBundle.FileShare;
import com.company.product.api.support.productUsageBundle.GeneralInfo;
import com.company.product.api.support.productUsageBundle.HypervHost;
import com.company.product.api.support.productUsageBundle.InventoryData;
import com.company.product.api.support.productUsageBundle.JobInfo;
import com.company.product.api.support.productUsageBundle.LicenseInfo;
import com.company.product.api.support.productUsageBundle.Ms365Account;
import com.company.product.api.support.productUsageBundle.NasInfo;
import com.company.product.api.support.productUsageBundle.NutanixHost;
import com.company.product.api.support.productUsageBundle.OracleDatabase;
import com.company.product.api.support.productUsageBundle.PhysicalServer;
import com.company.product.api.support.productUsageBundle.PhysicalWorkstation;
import com.company.product.api.support.productUsageBundle.ProductDeploymentInfo;
import com.company.product.api.support.productUsageBundle.ProductUsageBundleConstants;
import com.company.product.api.support.productUsageBundle.ProductUsageBundleMetadata;
import com.company.product.api.support.productUsageBundle.RepositoryInfo;
import com.company.product.api.support.productUsageBundle.TenantInventoryData;
import com.company.product.api.support.productUsageBundle.UserInfo;
import com.company.product.api.support.productUsageBundle.VcloudServer;
import com.company.product.api.support.productUsageBundle.VmwareHost;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.AwsDiscoveryService;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.services.ClusterService;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nutanix.discovery.core.NutanixDiscoveryService;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.Office365DiscoveryService;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.services.ExchangeMailboxService;
import com.company.product.hypervisors.office365.discovery.core.services.Office365TypeGroupService;
import com.company.product.hypervisors.office365.discovery.core.services.OneDriveService;
import com.company.product.hypervisors.office365.discovery.core.services.SharePointService;
import com.company.product.hypervisors.office365.discovery.core.services.TeamService;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.physical.discovery.core.PhysicalDiscoveryService;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.vcloud.discovery.core.VcloudDiscoveryService;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.licensing.license.LicenseService;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.productusage.ProductUsageServiceException;
import com.company.product.services.productusage.call.CreateProductUsageBundleRequest;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.stream.JsonWriter;

import intel.management.wsman.core.services.HypervHostService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Holds only injected collaborators and one constant, so the same instance can serve repeated run
 * calls. Nothing is cached between calls, and each bundle reflects the data as it stands when that
 * bundle is built.
 */
@Component
public class CreateProductUsageBundleOperation {
    @Autowired
    private LicensingService licensingService;
    @Autowired
    private LicenseService licenseService;
    @Autowired
    private BackupService backupService;
    @Autowired
    private ConfigurationInfoService configurationInfoService;
    @Autowired
    private StorageFolderService storageFolderService;
    /**
     * Generic data access used throughout for three things: loading every row of an entity type
     * (getAll), counting rows that match a Filter (getInstanceCount), and reattaching hosts
     * reached from a virtual machine before their fields are read.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private VmwareDiscoveryService vmwareDiscoveryService;
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;
    @Autowired
    private PhysicalDiscoveryService physicalDiscoveryService;
    @Autowired
    private VirtualCenterService virtualCenterService;
    @Autowired
    private EsxHostService esxHostService;
    @Autowired
    private VirtualMachineService virtualMachineService;
    @Autowired
    private HypervDiscoveryService hypervDiscoveryService;
    @Autowired
    private NutanixDiscoveryService nutanixDiscoveryService;
    /**
     * Looks up hyperv hosts by cluster or by discovery item. Version names for those hosts come
     * instead from the static HypervHostService.getHypervVersion, which is imported from a
     * different package.
     */
    @Autowired
    private HostService hyperVHostService;
    @Autowired
    private ClusterService hyperVClusterService;
    @Autowired
    private AwsDiscoveryService awsDiscoveryService;
    @Autowired
    private VcloudDiscoveryService vcloudDiscoveryService;
    @Autowired
    private Office365DiscoveryService office365DiscoveryService;
    /**
     * The three VirtualMachineService fields share a simple name, so the hyperv, nutanix and
     * vcloud variants are declared fully qualified. The unqualified virtualMachineService is the
     * vmware one imported at the top.
     */
    @Autowired
    private com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService hyperVVirtualMachineService;
    @Autowired
    private com.company.product.hypervisors.nutanix.discovery.core.services.VirtualMachineService nutanixVirtualMachineService;
    @Autowired
    private com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService vCloudVirtualMachineService;
    @Autowired
    private VappService vappService;
    @Autowired
    private OneDriveService oneDriveService;
    @Autowired
    private SharePointService sharePointService;
    @Autowired
    private com.company.product.hypervisors.nutanix.discovery.core.services.ClusterService nutanixClusterService;
    @Autowired
    private Ec2InstanceService ec2InstanceService;
    @Autowired
    private BackupObjectService backupObjectService;
    @Autowired
    private JobService jobService;
    @Autowired
    private ExchangeMailboxService exchangeMailboxService;
    @Autowired
    private TeamService teamService;
    @Autowired
    private Office365TypeGroupService office365TypeGroupService;

    /**
     * Logs the bundle-generated message at the end of run. The qualifier selects the Alerter bean
     * registered as AlerterMain.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Stored as the metadata version of every bundle produced here, alongside the transfer type
     * and the anonymized id.
     */
    private static final int BUNDLE_FORMAT_VERSION = 2;

    /**
     * Collects the metadata, writes the zip and returns the file. The request supplies the
     * transfer type, the uninstall flag and an optional tenant. Every Throwable raised on the way
     * is wrapped into ProductUsageServiceException, including errors and runtime exceptions from
     * any construct method, so callers only have to handle that one checked type.
     */
    public File run(CreateProductUsageBundleRequest request) throws ProductUsageServiceException {
        try {
            ProductUsageBundleMetadata metadata =
                    createProductUsageMetadata(request.getTransferType(), request.isUninstall(), request.getTenant());
            // writeProductUsageBundle reports a failed write by returning null after deleting the
            // partial file, rather than by throwing.
            File cbFile = writeProductUsageBundle(metadata);
            // The log entry carries both the bundle path and the anonymized id from the metadata,
            // so a logged bundle can be matched to its content.
            alerter.l7info("services.productusage.bundle.generated", cbFile.getAbsolutePath(), metadata.getAnonymizedUuid());
            return cbFile;
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    /**
     * Fills ProductUsageBundleMetadata section by section, in the order of the builder chain. The
     * sections do not depend on each other, so the order only decides which queries run first. A
     * null tenant is passed on twice: as null license allocation info and as the tenant for the
     * user counts.
     */
    private ProductUsageBundleMetadata createProductUsageMetadata(ProductUsageBundleConstants.TRANSFER_TYPE transferType
            , boolean isUninstall, @N Tenant tenant) throws Exception {
        // getAllRepositories is called here for the count and again inside
        // constructRepositoryInfo. The count and the repository list therefore come from two
        // separate reads.
        return new ProductUsageBundleMetadata()
                .setAnonymizedUuid(configurationInfoService.getUsageAnonymizedId())
                .setTransferType(transferType)
                .setVersion(BUNDLE_FORMAT_VERSION)
                .setGeneralInfo(constructGeneralInfo())
                .setProductDeploymentInfo(constructProductDeploymentInfo(tenant == null ? null : tenant.getLicenseAllocationInfo()))
                .setUserInfo(constructUserInfo(tenant))
                .setDiscoveredInventoryData(constructDiscoveredInventoryData())
                .setTenantInventoryData(constructTenantInventoryData())
                .setJobInfo(constructJobInfo())
                .setNasInfo(constructNasInfo())
                .setNoOfRepositories(backupService.getAllRepositories().size())
                .setRepositoryInfo(constructRepositoryInfo())
                .setInventoryData(constructInventoryData())
                .setUninstall(isUninstall);
    }

    /**
     * Describes the installation itself: deployment mode, dates, version, tenant counts and host
     * OS. The tenant type is one of three labels. ST Installation is used when multitenancy mode
     * is off, MT Master Tenant on the master, and MT Tenant for any other tenant.
     */
    private GeneralInfo constructGeneralInfo() {
        final String STANDARD = "ST Installation";
        final String MASTER = "MT Master Tenant";
        final String MULTI = "MT Tenant";

        // Uses the JVM default locale. Only its language code is reported, as the OS language,
        // while the product language is fixed to en below.
        Locale locale = Locale.getDefault();

        // count enabled local and remote tenants
        int noOfLocalTenant = multitenancyInfoService.getEnabledLocalTenants().values().size();
        int noOfRemoteTenant = multitenancyInfoService.getEnabledRemoteTenants().values().size();

        // Only emptiness matters here. The MSP flag becomes true when at least one MSPInfo row
        // exists and multitenancy mode is off.
        List<MSPInfo> mspInfos = gr.getAll(MSPInfo.class);

        // Tenant counts are reported only by a master in multitenancy mode, although both counts
        // above are computed in every mode. A standalone install and a non-master tenant both
        // report 0 local and 0 remote tenants. Example: a master with 3 enabled local tenants and
        // 1 enabled remote tenant reports 3 and 1.
        return new GeneralInfo()
                .setTenantType(
                        !MultitenancyInfoService.isMultitenancyModeEnabled() ?
                        STANDARD : (MultitenancyInfoService.isMasterTenant() ? MASTER : MULTI)
                )
                .setRegistrationDate(configurationInfoService.getInstallationDate())
                .setBundleDate(DateTime.now())
                .setProductVersion(VersionService.getProductVersion().getVersion())
                .setProductLanguage("en")
                .setNoOfLocalTenants(
                        !MultitenancyInfoService.isMultitenancyModeEnabled() ?
                        0 : (MultitenancyInfoService.isMasterTenant() ? noOfLocalTenant : 0)
                )
                .setNoOfRemoteTenants(
                        !MultitenancyInfoService.isMultitenancyModeEnabled() ?
                        0 : (MultitenancyInfoService.isMasterTenant() ? noOfRemoteTenant : 0)
                )
                .setMspAdded(!MultitenancyInfoService.isMultitenancyModeEnabled() && !mspInfos.isEmpty())
                .setPlatform(OsUtils.detectLocalHostType().toString())
                .setOsName(OsUtils.getOsName())
                .setOsVersion(OsUtils.getOsVersion())
                .setOsLanguage(locale.getLanguage());

    }

    /**
     * Builds the deployment and license figures. The install counts as a local tenant when
     * multitenancy is on and it is not the master. A local tenant reports what it was allocated
     * (from info) and zeros for the license totals. Any other install reports totals from the
     * active license properties and zeros for allocations. info is read only on the local-tenant
     * path.
     */
    private ProductDeploymentInfo constructProductDeploymentInfo(@N LicenseAllocationInfo info) throws Exception{
        boolean isLocalTenant = MultitenancyInfoService.isMultitenancyModeEnabled() && !MultitenancyInfoService.isMasterTenant();

        ProductDeploymentInfo productDeploymentInfo = new ProductDeploymentInfo();
        LicenseInfoResponse licenseInfoResponse = licensingService.getLicenseInfo();
        ProductLicense activeLicense = licenseService.getActiveProductLicense();
        // Without an active license the property map is empty. Every count parsed from it below
        // then falls back to 0 through the NumberUtils default.
        Map<String, String> properties = activeLicense != null ?
                activeLicense.getProperties() : Collections.emptyMap();

        // get allocated stats
        LIMIT_MODE limitMode = LIMIT_MODE.valueOf(String.valueOf(properties.get(PROPERTY.TARGET_LIMIT_MODE.toString())));
        // The allocated amount and the RTR-allocated amount go to either the socket field or the
        // workload field, depending on the license limit mode, and the other field gets 0.
        // Example: a local tenant in mode VM with allocated 25 and allocatedForRtr 4 gives
        // assigned workload 25, assigned socket 0, workload for RTR 4 and socket for RTR 0.
        int noOfAssignedSocket = isLocalTenant ? limitMode.equals(LIMIT_MODE.SOCKET) ? info.getAllocated() : 0 : 0;
        int noOfAssignedWorkload = isLocalTenant ? limitMode.equals(LIMIT_MODE.VM) ? info.getAllocated() : 0 : 0;

        int noOfAssignedSocketForRtr = isLocalTenant ? limitMode.equals(LIMIT_MODE.SOCKET) ? info.getAllocatedForRtr() : 0 : 0;
        int noOfAssignedWorkloadForRtr = isLocalTenant ? limitMode.equals(LIMIT_MODE.VM) ? info.getAllocatedForRtr() : 0 : 0;

        // These allocations do not depend on the limit mode. They are copied from info for a local
        // tenant and are 0 otherwise.
        int noOfAssignedEc2Instance = isLocalTenant ? info.getAllocatedEc2Instances() : 0;
        int noOfAssignedPhysicalServer = isLocalTenant ? info.getAllocatedPhysicalServers() : 0;
        int noOfAssignedPhysicalWorkstation = isLocalTenant ? info.getAllocatedPhysicalWorkstations() : 0;
        int noOfAssignedOffice365User = isLocalTenant ? info.getAllocatedOffice365Users() : 0;
        int noOfAssignedOracleDatabase = isLocalTenant ? info.getAllocatedOracleDatabases() : 0;
        // Integer division by 1073741824 (1024 cubed) drops the remainder, so 3221225472 becomes 3
        // and 1610612736 becomes 1. The license-side file share size below is scaled the same way.
        long assignedFileShareSize = isLocalTenant ? info.getAllocatedTotalNasSize() / 1073741824L : 0;

        ProductVersion productVersion = VersionService.getProductVersion();
        // A localized description built from the product name and version.
        String description = Lang.get("services.productusage.bundle.description", productVersion.getProductName(), productVersion.getVersion());
        // A zero expiresIn means no expiration date is reported. Otherwise the value is divided by
        // 1000 and added as seconds to the current time, so expiresIn is taken as milliseconds.
        // Example: 86400000 adds 86400 seconds, one day from now.
        DateTime licenseExpirationDate = licenseInfoResponse.getExpiresIn() == 0 ? null : DatetimeUtils.getCurrentDatetime().plusSeconds((int) licenseInfoResponse.getExpiresIn()/1000);
        // Maintenance is reported active only for a non-local-tenant install whose maintenance
        // mode is not NONE. Each license count is parsed from the property map with
        // NumberUtils.toInt or toLong. These return the given default 0 when the property is
        // missing or not a number, for example a missing VM_COUNT gives 0 workloads.
        LicenseInfo licenseInfo = new LicenseInfo()
                .setType(licenseInfoResponse.getType().toString())
                .setMaintenanceActive(!isLocalTenant && !licenseInfoResponse.getMaintenanceMode().equals(MAINTENANCE_MODE.NONE))
                .setLicenseExpirationDate(licenseExpirationDate)
                // get license stats
                .setNoOfWorkload(!isLocalTenant ? NumberUtils.toInt(properties.get(PROPERTY.VM_COUNT.toString()),0) : 0)
                .setNoOfSocket(!isLocalTenant ? NumberUtils.toInt(properties.get(PROPERTY.SOCKET_COUNT.toString()),0) : 0)
                .setNoOfWorkloadForRtr(!isLocalTenant ? NumberUtils.toInt(properties.get(PROPERTY.VM_COUNT_FOR_RTR.toString()),0) : 0)
                .setNoOfSocketForRtr(!isLocalTenant ? NumberUtils.toInt(properties.get(PROPERTY.SOCKET_COUNT_FOR_RTR.toString()),0) : 0)
                .setNoOfEc2Instance(!isLocalTenant ? NumberUtils.toInt(properties.get(PROPERTY.EC2_INSTANCE_COUNT.toString()),0) : 0)
                .setNoOfPhysicalServer(!isLocalTenant ? NumberUtils.toInt(properties.get(PROPERTY.PHYSICAL_SERVER_COUNT.toString()),0) : 0)
                .setNoOfPhysicalWorkstation(!isLocalTenant ? NumberUtils.toInt(properties.get(PROPERTY.PHYSICAL_WORKSTATION_COUNT.toString()),0) : 0)
                .setNoOfOffice365User(!isLocalTenant ? NumberUtils.toInt(properties.get(PROPERTY.OFFICE365_USER_COUNT.toString()),0) : 0)
                .setNoOfOracleDatabase(!isLocalTenant ? NumberUtils.toInt(properties.get(PROPERTY.ORACLE_DATABASE_COUNT.toString()),0) : 0)
                .setFileShareSize(!isLocalTenant ? NumberUtils.toLong(properties.get(PROPERTY.TOTAL_NAS_SIZE.toString()),0) / 1073741824L : 0)
                // set allocated stats
                .setNoOfAssignedSocket(noOfAssignedSocket)
                .setNoOfAssignedec2Instance(noOfAssignedEc2Instance)
                .setNoOfAssignedOffice365User(noOfAssignedOffice365User)
                .setNoOfAssignedOracleDatabase(noOfAssignedOracleDatabase)
                .setNoOfAssignedPhysicalServer(noOfAssignedPhysicalServer)
                .setNoOfAssignedPhysicalWorkstation(noOfAssignedPhysicalWorkstation)
                .setNoOfAssignedWorkload(noOfAssignedWorkload)
                .setAssignedFileShareSize(assignedFileShareSize)
                .setNoOfAssignedSocketForRtr(noOfAssignedSocketForRtr)
                .setNoOfAssignedWorkloadForRtr(noOfAssignedWorkloadForRtr);


        // Version and build come from the same ProductVersion that fed the description, so all
        // three agree within one bundle.
        productDeploymentInfo.setLicenseInfo(licenseInfo);
        productDeploymentInfo.setVersion(productVersion.getVersion());
        productDeploymentInfo.setBuild(productVersion.getBuild());
        // The installation UUID is stored as returned. The metadata id, by contrast, comes from
        // the separate getUsageAnonymizedId.
        String deploymentUuid = configurationInfoService.getProductInstallationUuid();
        productDeploymentInfo.setDeploymentUuid(deploymentUuid);
        productDeploymentInfo.setDescription(description);

        return productDeploymentInfo;
    }

    /**
     * Counts the users and custom roles of the given tenant. It takes three counts. The first is
     * users whose state is not DELETED and whose type is ADMIN or NORMAL. The second is users with
     * a non-null sid. The third is roles whose isBuiltin is null and whose type is not
     * REMOTE_TENANT.
     */
    private UserInfo constructUserInfo(@N Tenant tenant) {
        UserInfo userInfo = new UserInfo();
        // These one-element arrays let the anonymous closure below store its results. Java lets an
        // inner class capture only effectively final locals, and the array reference stays final
        // while its single slot changes.
        final int[] noOfLocalCreatedUser = {0};
        final int[] noOfLoggedInAdUser = {0};
        final int[] noOfCustomCreatedRole = {0};

        // The queries run inside execute, handed to runAsMasterSystemNoException. The array slots
        // are read only after that call returns. If execute does not run, all three counts stay at
        // their initial 0.
        new RunAsClosureNoReturn() {
            @Override public void execute() {
                // get no. of user for that tenant (admin/create user )
                noOfLocalCreatedUser[0] = gr.getInstanceCount(User.class,
                        Filter.create(FilterCriterion.create("state", FilterCriterion.TYPE.NEQ, User.STATE.DELETED),
                                FilterCriterion.create("tenant", FilterCriterion.TYPE.EQ, tenant),
                                FilterCriterion.create("type", FilterCriterion.TYPE.IN, Arrays.asList(User.TYPE.ADMIN,User.TYPE.NORMAL ))
                        )
                );

                // get no. of logged in AD User
                noOfLoggedInAdUser[0] = gr.getInstanceCount(User.class,
                        Filter.create(FilterCriterion.create("sid", FilterCriterion.TYPE.NOT_NULL),
                                FilterCriterion.create("tenant", FilterCriterion.TYPE.EQ, tenant)
                        )
                );

                // get no. of custom created roles
                FilterCriterion criterion = new FilterCriterion().setType(FilterCriterion.TYPE.AND);
                // All three role conditions must hold together, so they are combined in one
                // explicit AND criterion rather than passed as separate arguments like the user
                // filters above.
                criterion.setCriteria(Arrays.asList(
                        FilterCriterion.create("isBuiltin", FilterCriterion.TYPE.NULL),
                        FilterCriterion.create("type", FilterCriterion.TYPE.NEQ, Role.TYPE.REMOTE_TENANT),
                        FilterCriterion.create("tenant", FilterCriterion.TYPE.EQ, tenant)
                ));

                noOfCustomCreatedRole[0] = gr.getInstanceCount(Role.class,
                        Filter.create(criterion)
                );
            }
        }.runAsMasterSystemNoException();

        userInfo.setNoOfLoggedInAdUser(noOfLoggedInAdUser[0])
                .setNoOfLocalCreatedUser(noOfLocalCreatedUser[0])
                .setNoOfCustomCreatedRole(noOfCustomCreatedRole[0]);

        return userInfo;
    }

    /**
     * Builds the flat inventory section from every row gr returns for each entity type. It
     * produces one summary entry per ESX host, hyperv host, nutanix cluster, vcloud director,
     * physical machine, Office365 discovery item, AWS discovery item, Oracle RMAN database and
     * file share. The count of each type is stored next to its list.
     */
    private InventoryData constructInventoryData() throws Exception {
        InventoryData inventoryData = new InventoryData();

        List<VmwareHost> vmwareHostList = new ArrayList<>();
        List<HypervHost> hyperVHostList = new ArrayList<>();
        List<NutanixHost> nutanixHostList = new ArrayList<>();
        List<VcloudServer> vcloudServerList = new ArrayList<>();
        int noOfPhysicalServer = 0;
        int noOfPhysicalWorkstation = 0;
        List<PhysicalServer> physicalServerList = new ArrayList<>();
        List<PhysicalWorkstation> physicalWorkstationList = new ArrayList<>();
        List<Ms365Account> ms365AccountList = new ArrayList<>();
        List<AwsAccount> awsAccountList = new ArrayList<>();
        List<OracleDatabase> oracleDatabaseList = new ArrayList<>();
        List<FileShare> fileShareList = new ArrayList<>();

        // ----Vmware
        List<EsxHost> esxHostList = gr.getAll(EsxHost.class);

        // For each ESX host it reports the hypervisor type value, the version, the socket count,
        // and the first element of the countByEsxHost pair as the VM count.
        for(EsxHost esxHost : esxHostList) {
            VmwareHost vmwareHost = new VmwareHost()
                    .setVMwareHostHypervisorType(esxHost.getHvType().getValue())
                    .setVMwareHostHypervisorVersion(esxHost.getIdentityInfo().getVersion())
                    .setNoOfVmwareHostSocket(esxHost.getSocketCount())
                    .setNoOfVmsVMwareHost(virtualMachineService.countByEsxHost(esxHost, false).getOne());
            vmwareHostList.add(vmwareHost);
        }

        // ----Hyper-V
        List<com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost> hypervHostList = gr.getAll(com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost.class);

        // The version name is resolved from the raw host version through the static
        // HypervHostService.getHypervVersion. The VM count comes from countByHost.
        for(com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost hypervHost : hypervHostList) {
            HypervHost hyperVHost = new HypervHost()
                    .setHyperVHypervisorType(hypervHost.getHvType().getValue())
                    .setHyperVHypervisorVersion(HypervHostService.getHypervVersion(hypervHost.getVersion()).getName())
                    .setNoOfHyperVSocket(hypervHost.getSocketCount())
                    .setNoOfVmsHyperV(hyperVVirtualMachineService.countByHost(hypervHost));
            hyperVHostList.add(hyperVHost);
        }

        // ----Nutanix
        List<NutanixCluster> nutanixClusterList = gr.getAll(NutanixCluster.class);

        // Here the VM count is the size of the full getByCluster list, whereas
        // constructDiscoveredInventoryData uses countByCluster for the same figure.
        for(NutanixCluster nutanixCluster : nutanixClusterList) {
            NutanixHost nutanixHost = new NutanixHost()
                    .setNutanixHypervisorVersion(nutanixCluster.getVersion())
                    .setNutanixHypervisorType(nutanixCluster.getHvType().getValue())
                    .setNoOfNutanixSocket(nutanixCluster.getSocketCount())
                    .setNoOfVmsNutanix(nutanixVirtualMachineService.getByCluster(nutanixCluster).size());
            nutanixHostList.add(nutanixHost);
        }

        // ----vCloud
        List<VcloudDirector> vcloudDirectorList = gr.getAll(VcloudDirector.class);

        // VcloudUtils derives the server version from the director's API version, and both values
        // are reported. vApps are counted through the director's discovery item, while VMs are
        // counted through the director itself.
        for(VcloudDirector vcloudDirector : vcloudDirectorList) {
            VcloudServer vCloudServer = new VcloudServer()
                    .setVCloudServerVersion(VcloudUtils.getVersionFromApi(vcloudDirector.getApiVersion()))
                    .setApiVersion(vcloudDirector.getApiVersion())
                    .setNoOfVAppsVCloudServer(vappService.getWithDiscoveryItem(vcloudDirector.getDiscoveryItem()).size())
                    .setNoOfVMsVCloudServer(vCloudVirtualMachineService.getByVcloudDirector(vcloudDirector).size());
            vcloudServerList.add(vCloudServer);
        }

        // ----Physical
        List<PhysicalMachine> physicalMachineList = gr.getAll(PhysicalMachine.class);

        // Each machine lands in exactly one of the two lists. So noOfPhysicalServer plus
        // noOfPhysicalWorkstation equals the size of physicalMachineList.
        for(PhysicalMachine physicalMachine : physicalMachineList) {
            if(physicalMachine.isPhysicalServer()) {
                noOfPhysicalServer += 1;
                PhysicalServer physicalServer = new PhysicalServer()
                        .setPhysicalServerOsType(physicalMachine.getOsName())
                        .setPhysicalServerOSVersion(physicalMachine.getOsVersion());
                physicalServerList.add(physicalServer);
            } else {
                noOfPhysicalWorkstation += 1;
                PhysicalWorkstation physicalWorkstation = new PhysicalWorkstation()
                        .setPhysicalWorkstationOSType(physicalMachine.getOsName())
                        .setPhysicalWorkstationOSVersion(physicalMachine.getOsVersion());
                physicalWorkstationList.add(physicalWorkstation);
            }
        }

        // ----Office 365
        List<Office365DiscoveryItem> office365DiscoveryItemList = gr.getAll(Office365DiscoveryItem.class);

        // Creates one Ms365Account per discovery item, filled from that item's type groups.
        for(Office365DiscoveryItem office365DiscoveryItem : office365DiscoveryItemList) {
            Ms365Account ms365Account = new Ms365Account();

            // Drives are the only figure that accumulates. USER_DRIVE and GROUP_DRIVE both add to
            // the running OneDrive count, so 10 user drives and 4 group drives give 14. Type
            // groups whose type has no case leave the account unchanged.
            for (Office365TypeGroup office365TypeGroup : office365TypeGroupService.getByDiscoveryItem(office365DiscoveryItem)) {
                switch (office365TypeGroup.getType()) {
                    case USER_MAILBOX:
                        ms365Account.setNoOfMS365UserMailboxes(exchangeMailboxService.getByTypeGroup(office365TypeGroup).size());
                        break;
                    case GROUP_MAILBOX:
                        ms365Account.setNoOfMS365GroupMailboxes(exchangeMailboxService.getByTypeGroup(office365TypeGroup).size());
                        break;
                    case OTHER_MAILBOX:
                        ms365Account.setNoOfMS365OtherMailboxes(exchangeMailboxService.getByTypeGroup(office365TypeGroup).size());
                        break;
                    case USER_DRIVE:
                    case GROUP_DRIVE:
                        ms365Account.setNoOfMS365Onedrives(ms365Account.getNoOfMS365OneDrives() + oneDriveService.getByTypeGroup(office365TypeGroup).size());
                        break;
                    // The SharePoint cases use getTopLevelCountByTypeGroup, a count computed by
                    // the service. The mailbox and team cases instead take the size of a loaded
                    // list.
                    case SHARE_POINT_NON_PERSONAL:
                        ms365Account.setNoOfMS365NonPersonalSites(sharePointService.getTopLevelCountByTypeGroup(office365TypeGroup));
                        break;
                    case SHARE_POINT_PERSONAL:
                        ms365Account.setNoOfMS365PersonalSites(sharePointService.getTopLevelCountByTypeGroup(office365TypeGroup));
                        break;
                    case SHARE_POINT_GROUP:
                        ms365Account.setNoOfMS365GroupSites(sharePointService.getTopLevelCountByTypeGroup(office365TypeGroup));
                        break;
                    case TEAM:
                        ms365Account.setNoOfMS365Teams(teamService.getByTypeGroup(office365TypeGroup).size());
                        break;
                }
            }

            ms365AccountList.add(ms365Account);
        }

        // ----AWS
        List<AwsDiscoveryItem> awsDiscoveryItemList = gr.getAll(AwsDiscoveryItem.class);

        // Creates one AwsAccount per discovery item, holding only its EC2 instance count from
        // ec2InstanceService.
        for(AwsDiscoveryItem awsDiscoveryItem : awsDiscoveryItemList) {
            AwsAccount awsAccount = new AwsAccount()
                    .setEc2InstanceCount(ec2InstanceService.getInstanceCount(awsDiscoveryItem));
            awsAccountList.add(awsAccount);
        }

        // ----Oracle
        List<OracleRmanDatabase> oracleRmanDatabaseList = gr.getAll(OracleRmanDatabase.class);

        for(OracleRmanDatabase oracleRmanDatabase : oracleRmanDatabaseList) {
            // The size is narrowed with intValue and then divided by 1048576 (1024 squared) using
            // integer division. For example, 5242880 gives 5 and 1048575 gives 0.
            OracleDatabase oracleDatabase = new OracleDatabase()
                    .setOracleDbSize(oracleRmanDatabase.getSize().intValue() / 1048576);
            oracleDatabaseList.add(oracleDatabase);
        }

        // ----File Shares
        List<NasFileShare> nasFileShares = gr.getAll(NasFileShare.class);

        for(NasFileShare nasFileShare : nasFileShares) {
            // The capacity is divided by 1073741824 (1024 cubed) using integer division, as with
            // the license sizes. For example, 2684354560 gives 2.
            FileShare fileShare = new FileShare()
                    .setCapacity(nasFileShare.getCapacity() / 1073741824L);
            fileShareList.add(fileShare);
        }


        // Most counts are the sizes of the loaded entity lists. They match the summary lists
        // because each loop adds one entry per element. The physical server and workstation counts
        // are the exception: they were tallied inside the loop.
        inventoryData.setNoOfVmVcenterESXihosts(esxHostList.size())
                .setVmwareHost(vmwareHostList)
                .setNoOfHyperVHostCluster(hypervHostList.size())
                .setHyperVHost(hyperVHostList)
                .setNoOfNutanixCluster(nutanixClusterList.size())
                .setNutanixHost(nutanixHostList)
                .setNoOfVCloudServers(vcloudDirectorList.size())
                .setvCloudServer(vcloudServerList)
                .setNoOfPhysicalServer(noOfPhysicalServer)
                .setNoOfPhysicalWorkstations(noOfPhysicalWorkstation)
                .setPhysicalServer(physicalServerList)
                .setPhysicalWorkstation(physicalWorkstationList)
                .setNoOfMS365Accounts(office365DiscoveryItemList.size())
                .setMs365Account(ms365AccountList)
                .setAwsAccount(awsAccountList)
                .setNoOfAWSAccounts(awsDiscoveryItemList.size())
                .setNoOfOracleDbs(oracleRmanDatabaseList.size())
                .setOracleDatabase(oracleDatabaseList)
                .setNoOfFileShares(nasFileShares.size())
                .setFileShares(fileShareList);

        return inventoryData;
    }

    /**
     * Summarizes what discovery has found, grouped by source. It covers physical machines, vmware
     * vCenters versus standalone hosts, hyperv clusters versus standalone hosts, nutanix clusters,
     * vcloud VMs, wasabi accounts and Office365 content, plus plain counts for several other
     * entity types. Several presence flags at the end come from each discovery service's own
     * count, not from the lists loaded here.
     */
    private DiscoveredInventoryData constructDiscoveredInventoryData() throws Exception {
        DiscoveredInventoryData discoveredInventoryData = new DiscoveredInventoryData();

        List<DiscoveredVmwareCenterServer> discoveredVmwareCenterServerList = new ArrayList<>();
        List<DiscoveredVmwareStandaloneHost> discoveredVmwareStandaloneHostList = new ArrayList<>();
        List<DiscoveredPhysicalServer> discoveredPhysicalServerList = new ArrayList<>();
        List<DiscoveredPhysicalWorkstation> discoveredPhysicalWorkstationList = new ArrayList<>();
        List<DiscoveredHypervHost> discoveredHypervHostList = new ArrayList<>();
        List<DiscoveredHypervCluster> discoveredHypervClusterList = new ArrayList<>();
        List<DiscoveredNutanixCluster> discoveredNutanixClusterList = new ArrayList<>();

        // Every entity list is loaded up front. Several of them are used only for their size in
        // the final builder chain.
        List<PhysicalMachine> physicalMachineList = gr.getAll(PhysicalMachine.class);
        List<VmwareDiscoveryItem> vmwareDiscoveryItemList = gr.getAll(VmwareDiscoveryItem.class);
        List<HypervDiscoveryItem> hypervDiscoveryItemList = gr.getAll(HypervDiscoveryItem.class);
        List<NutanixDiscoveryItem> nutanixDiscoveryItemList = gr.getAll(NutanixDiscoveryItem.class);
        List<VcloudDiscoveryItem> vcloudDiscoveryItemList = gr.getAll(VcloudDiscoveryItem.class);
        List<WasabiDiscoveryItem> wasabiDiscoveryItemList = gr.getAll(WasabiDiscoveryItem.class);
        List<VirtualCenter> virtualCenterList = gr.getAll(VirtualCenter.class);
        List<OracleRmanDatabase> oracleDatabaseList = gr.getAll(OracleRmanDatabase.class);
        List<Office365DiscoveryItem> office365DiscoveryItemList = gr.getAll(Office365DiscoveryItem.class);
        List<OneDrive> oneDriveList = gr.getAll(OneDrive.class);
        List<TapeDevice> tapeDeviceList = gr.getAll(TapeDevice.class);
        List<TapeCartridge> tapeCartridgeList = gr.getAll(TapeCartridge.class);
        List<Vapp> vapps = gr.getAll(Vapp.class);
        List<NasFileShare> fileShares = gr.getAll(NasFileShare.class);

        // lists & counters
        int noOfVCenterServer = 0;
        int noOfEsxiVmware  = 0;
        int noOfPhysicalServer = 0;
        int noOfPhysicalWorkstation = 0;

        // ---- Physical
        if(physicalMachineList.size() > 0) {
            // Splits machines into servers and workstations the same way as
            // constructInventoryData, keeping each machine's OS name and version.
            for(PhysicalMachine physicalMachine : physicalMachineList) {
                if(physicalMachine.isPhysicalServer()) {
                    noOfPhysicalServer += 1;
                    DiscoveredPhysicalServer discoveredPhysicalServer = new DiscoveredPhysicalServer()
                            .setOsName(physicalMachine.getOsName())
                            .setOsVersion(physicalMachine.getOsVersion());
                    discoveredPhysicalServerList.add(discoveredPhysicalServer);
                } else {
                    noOfPhysicalWorkstation += 1;
                    DiscoveredPhysicalWorkstation discoveredPhysicalWorkstation =new DiscoveredPhysicalWorkstation()
                            .setOsName(physicalMachine.getOsName())
                            .setOsVersion(physicalMachine.getOsVersion());
                    discoveredPhysicalWorkstationList.add(discoveredPhysicalWorkstation);
                }
            }

        }

        // ---- Vmware
        if(vmwareDiscoveryItemList.size() > 0) {
            // A discovery item backed by a VirtualCenter counts as one vCenter. Any other item
            // counts as one standalone ESX entry, however many hosts it lists.
            for(VmwareDiscoveryItem vmwareDiscoveryItem : vmwareDiscoveryItemList) {
                // filter discovered vmware
                if(virtualCenterService.getWithDiscoveryItem(vmwareDiscoveryItem) != null) {
                    noOfVCenterServer += 1;
                    // This looks up the same VirtualCenter a second time; the condition above
                    // already tested it for null.
                    VirtualCenter virtualCenter = virtualCenterService.getWithDiscoveryItem(vmwareDiscoveryItem);

                    String version = virtualCenter.getVersion();
                    List<EsxHost> esxHostList = esxHostService.getByVc(virtualCenter);
                    int noOfSocket = 0;
                    int noOfVm = 0;

                    // Hosts are de-duplicated by UUID within this vCenter, so a host listed twice
                    // by getByVc adds its sockets and VMs only once. Example: hosts A (2 sockets,
                    // 5 VMs), B (4, 3) and A again give 6 sockets and 8 VMs. The set is created
                    // anew for each vCenter, so a host under two vCenters is counted under each.
                    Set<String> countedHost = new HashSet<>();
                    for(EsxHost esxHost : esxHostList) {
                        if (!countedHost.contains(esxHost.getUuid())) {
                            countedHost.add(esxHost.getUuid());
                            noOfSocket += esxHost.getSocketCount();
                            Pair<Integer, Integer> countResult = virtualMachineService.countByEsxHost(esxHost, false);
                            noOfVm += (int) countResult.getOne();
                        }
                    }

                    DiscoveredVmwareCenterServer discoveredVmwareCenterServer =new DiscoveredVmwareCenterServer()
                            .setNoOfSocket(noOfSocket)
                            .setNoOfVm(noOfVm)
                            .setVMwareVersion(version);
                    discoveredVmwareCenterServerList.add(discoveredVmwareCenterServer);

                } else {
                    // On the standalone path, hosts come from getByDi for the discovery item and
                    // are summed without UUID de-duplication.
                    noOfEsxiVmware += 1;

                    int noOfSocket = 0;
                    int noOfVm = 0;
                    // The version ends up as the version of the last host in the list. It stays
                    // null when the item has no hosts.
                    String version = null;

                    List<EsxHost> esxHostList = esxHostService.getByDi(vmwareDiscoveryItem);

                    for(EsxHost esxHost : esxHostList) {
                        noOfSocket += esxHost.getSocketCount();
                        Pair<Integer, Integer> countResult = virtualMachineService.countByEsxHost(esxHost, false);
                        noOfVm += (int) countResult.getOne();
                        version = esxHost.getIdentityInfo().getVersion();
                    }

                    // The host count calls getByDi a second time rather than reusing esxHostList.
                    DiscoveredVmwareStandaloneHost discoveredVmwareStandaloneHost = new DiscoveredVmwareStandaloneHost()
                            .setVersion(version)
                            .setNoOfESXiHosts(esxHostService.getByDi(vmwareDiscoveryItem).size())
                            .setNoOfVms(noOfVm)
                            .setNoOfSockets(noOfSocket);
                    discoveredVmwareStandaloneHostList.add(discoveredVmwareStandaloneHost);
                }
            }
        }

        // ---- Hyper-V
        int noOfDiscoveredHyperVHost = 0;
        int noOfDiscoveredHyperVCluster = 0;

        if (hypervDiscoveryItemList.size() > 0) {
            for (HypervDiscoveryItem hypervDiscoveryItem : hypervDiscoveryItemList) {
                // An item that has a cluster counts as one discovered cluster. Otherwise, its
                // directly attached hosts are counted as standalone hosts.
                HypervCluster hypervCluster = hyperVClusterService.getByDiscoveryItem(hypervDiscoveryItem);

                if (hypervCluster != null) {
                    noOfDiscoveredHyperVCluster += 1;
                    List<com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost> clusterHosts = hyperVHostService.getByCluster(hypervCluster);
                    // Entries are added per host of the cluster, not per cluster, so the list can
                    // be longer than the cluster count. Example: one cluster of 3 hosts gives
                    // noOfDiscoveredHyperVCluster 1 and three DiscoveredHypervCluster entries,
                    // each with that host's sockets and VMs.
                    for (com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost host : clusterHosts) {
                        DiscoveredHypervCluster discoveredHypervCluster = new DiscoveredHypervCluster()
                                .setNoOfSocket(host.getSocketCount())
                                .setNoOfVm(hyperVVirtualMachineService.countByHost(host));
                        discoveredHypervClusterList.add(discoveredHypervCluster);
                    }
                } else {
                    // Each standalone host adds one to the host count. These entries also carry
                    // the version name, which the cluster entries do not.
                    List<com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost> hypervHostList = hyperVHostService.getByDiscoveryItemDirectly(hypervDiscoveryItem);

                    noOfDiscoveredHyperVHost += hypervHostList.size();

                    for (com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost host : hypervHostList) {
                        DiscoveredHypervHost discoveredHypervHost = new DiscoveredHypervHost()
                                .setVersion(HypervHostService.getHypervVersion(host.getVersion()).getName())
                                .setNoOfSocket(host.getSocketCount())
                                .setNoOfVm(hyperVVirtualMachineService.countByHost(host));
                        discoveredHypervHostList.add(discoveredHypervHost);
                    }
                }
            }
        }

        // ---- Nutanix
        int noOfNutanixCluster = 0;
        if(nutanixDiscoveryItemList.size() > 0) {
            for(NutanixDiscoveryItem nutanixDiscoveryItem : nutanixDiscoveryItemList) {
                // Every cluster of the item is both counted and listed, with its VM count taken
                // from countByCluster.
                List<NutanixCluster> nutanixClusterList = nutanixClusterService.getByDiscoveryItem(nutanixDiscoveryItem);

                noOfNutanixCluster += nutanixClusterList.size();

                for(NutanixCluster nutanixCluster : nutanixClusterList) {
                    DiscoveredNutanixCluster discoveredNutanixCluster = new DiscoveredNutanixCluster()
                            .setVersion(nutanixCluster.getVersion())
                            .setNoOfSocket(nutanixCluster.getSocketCount())
                            .setNoOfVm(nutanixVirtualMachineService.countByCluster(nutanixCluster));
                    discoveredNutanixClusterList.add(discoveredNutanixCluster);
                }
            }
        }

        // ----vCloud
        int noOfVCloudVms = 0;
        if(vcloudDiscoveryItemList.size() > 0) {
            // Only a VM total is kept for vcloud, summed from each discovery item's VM list. vApps
            // and directors are reported as plain counts below.
            for(VcloudDiscoveryItem item : vcloudDiscoveryItemList){
                noOfVCloudVms += vCloudVirtualMachineService.getByDiscoveryItem(item).size();
            }
        }

        // ----Wasabi
        int noOfWasabiAccount = 0;
        if (wasabiDiscoveryItemList.size() > 0) {
            for (WasabiDiscoveryItem wasabiDiscoveryItem : wasabiDiscoveryItemList) {
                // Only items of type WASABI are counted; items of any other type in the same table
                // are skipped.
                if (wasabiDiscoveryItem.getType() == WasabiDiscoveryItem.TYPE.WASABI) {
                    noOfWasabiAccount += 1;
                }
            }
        }

        // ----Office365
        int noOfUserMailboxes = 0;
        int noOfGroupMailboxes = 0;
        int noOfOtherMailboxes = 0;
        int noOfNonPersonalSites = 0;
        int noOfPersonalSites = 0;
        int noOfGroupSites = 0;
        int noOfTeams = 0;

        // These are totals across all discovery items, unlike the per-account figures in
        // constructInventoryData. There is no drive case here; OneDrives are reported from the
        // size of the full OneDrive list instead.
        if (office365DiscoveryItemList.size() > 0) {
            for (Office365DiscoveryItem office365DiscoveryItem : office365DiscoveryItemList) {
                List<Office365TypeGroup> office365TypeGroups = office365TypeGroupService.getByDiscoveryItem(office365DiscoveryItem);

                for (Office365TypeGroup office365TypeGroup : office365TypeGroups) {
                    switch (office365TypeGroup.getType()) {
                        case USER_MAILBOX:
                            noOfUserMailboxes += exchangeMailboxService.getByTypeGroup(office365TypeGroup).size();
                            break;

                        case GROUP_MAILBOX:
                            noOfGroupMailboxes += exchangeMailboxService.getByTypeGroup(office365TypeGroup).size();
                            break;

                        case OTHER_MAILBOX:
                            noOfOtherMailboxes += exchangeMailboxService.getByTypeGroup(office365TypeGroup).size();
                            break;

                        case SHARE_POINT_NON_PERSONAL:
                            noOfNonPersonalSites += sharePointService.getTopLevelCountByTypeGroup(office365TypeGroup);
                            break;

                        case SHARE_POINT_PERSONAL:
                            noOfPersonalSites += sharePointService.getTopLevelCountByTypeGroup(office365TypeGroup);
                            break;

                        case SHARE_POINT_GROUP:
                            noOfGroupSites += sharePointService.getTopLevelCountByTypeGroup(office365TypeGroup);
                            break;
                        case TEAM:
                            noOfTeams += teamService.getByTypeGroup(office365TypeGroup).size();
                            break;
                    }
                }
            }
        }

        // Several figures come from each discovery service's getDiscoveryItemCount rather than
        // from the loops above: the vmware, hyperv, nutanix and AWS presence flags, and the AWS,
        // vcloud and MS365 counts. vCenterServer is true when any VirtualCenter row exists,
        // whether or not it was reached through a discovery item. The long counts are cast to int
        // for their setters.
        discoveredInventoryData
                .setPhysicalMachine(physicalDiscoveryService.getTotalNumberOfDiscoveredPhysicalMachines() > 0)
                .setNoOfDiscoveredPhysicalServer(noOfPhysicalServer)
                .setDiscoveredPhysicalServerList(discoveredPhysicalServerList)
                .setNoOfDiscoveredPhysicalWorkstation(noOfPhysicalWorkstation)
                .setDiscoveredPhysicalWorkstationList(discoveredPhysicalWorkstationList)
                .setVmVsphere(vmwareDiscoveryService.getDiscoveryItemCount() > 0)
                .setVCenterServer(virtualCenterList.size() > 0)
                .setNoOfDiscoveredVmwareVcenters(noOfVCenterServer)
                .setDiscoveryVMware(discoveredVmwareCenterServerList)
                .setStandaloneVmwareESXi(noOfEsxiVmware > 0)
                .setNoOfStandaloneVmware(noOfEsxiVmware)
                .setDiscoveryVMwareStandaloneList(discoveredVmwareStandaloneHostList)
                .setHyperV(hypervDiscoveryService.getDiscoveryItemCount() > 0)
                .setNoOfDiscoveredHyperVClusters(noOfDiscoveredHyperVCluster)
                .setNoOfDiscoveredHyperVHosts(noOfDiscoveredHyperVHost)
                .setDiscoveredHypervClusterList(discoveredHypervClusterList)
                .setDiscoveredHypervHostList(discoveredHypervHostList)
                .setNutanix(nutanixDiscoveryService.getDiscoveryItemCount() > 0)
                .setNoOfDiscoveredNutanixClusters(noOfNutanixCluster)
                .setDiscoveredNutanixClusterList(discoveredNutanixClusterList)
                .setAmazon(awsDiscoveryService.getDiscoveryItemCount() > 0)
                .setNoOfDiscoveredAWSAccounts((int) awsDiscoveryService.getDiscoveryItemCount())
                .setNoOfDiscoveredEC2Instances(awsDiscoveryService.getTotalNumberOfDiscoveredEc2Instances())
                .setNoOfDiscoveredVmwareCloudServers(vcloudDiscoveryService.getDiscoveryItemCount())
                .setNoOfDiscoveredVApps(vapps.size())
                .setNoOfDiscoveredVCloudVms(noOfVCloudVms)
                .setNoOfDiscoveredMS365Accounts((int) office365DiscoveryService.getDiscoveryItemCount())
                .setNoOfDiscoveredUserMailboxes(noOfUserMailboxes)
                .setNoOfDiscoveredOtherMailboxes(noOfOtherMailboxes)
                .setNoOfDiscoveredGroupMailboxes(noOfGroupMailboxes)
                .setNoOfDiscoveredOneDrives(oneDriveList.size())
                .setNoOfDiscoveredPersonalSites(noOfPersonalSites)
                .setNoOfDiscoveredNonPersonalSites(noOfNonPersonalSites)
                .setNoOfDiscoveredGroupSites(noOfGroupSites)
                .setNoOfDiscoveredTeams(noOfTeams)
                .setNoOfDiscoveredWasabiAccounts(noOfWasabiAccount)
                .setNoOfDiscoveredOracleDatabases(oracleDatabaseList.size())
                .setNoOfDiscoveredFileShares(fileShares.size())
                .setNoOfAddedTapeDevices(tapeDeviceList.size())
                .setNoOfAddedTapeCartridges(tapeCartridgeList.size());

        return discoveredInventoryData;
    }

    /**
     * Identifies the NAS device the product runs on, if any, by running shell commands for that
     * host type and parsing their output. Only the case matching detectLocalHostType sets its
     * flag, model and version. For any other host type the NasInfo is returned without any of
     * these setters called.
     */
    private NasInfo constructNasInfo() throws Exception {
        NasInfo nasInfo = new NasInfo();
        OsUtils.LOCAL_HOST_TYPE localHostType = OsUtils.detectLocalHostType();

        // pattern and matcher are declared in the WD_NAS case and only assigned in the later
        // cases. This compiles because all cases share one switch-block scope, so moving or
        // removing that case means declaring them elsewhere.
        switch (localHostType) {
            case WD_NAS:
                nasInfo.setWesternDigital(true);

                String resultModel = OsUtils.execReadToString("cat /etc/system.conf", true);
                String model = null;

                // find takes the first modelName= occurrence. Because . stops at a line break, the
                // group is the rest of that line. The replaceAll below then strips one leading and
                // one trailing double quote, so modelName="ABC" yields ABC.
                Pattern pattern = Pattern.compile("modelName=(.*)");
                Matcher matcher = pattern.matcher(resultModel);

                if (matcher.find()) {
                    model = matcher.group(1).replaceAll("^\"|\"$","");
                }

                String wdVersion = OsUtils.execReadToString("cat /etc/version", true);

                nasInfo.setWesternDigitalModel(model);
                // Removes every carriage return and line feed from the raw version output; other
                // whitespace is kept.
                nasInfo.setWesternDigitalVersion(wdVersion.replace("\n", "").replace("\r", ""));
                break;

            case QNAP_NAS:
                nasInfo.setQnap(true);
                nasInfo.setQnapModel(OsUtils.execReadToString("getsysinfo model", true));

                // The version and Number outputs are joined with nothing in between, then all CR
                // and LF characters are removed. For example, outputs 5.1 and 2000, each ending in
                // a line break, become 5.12000.
                String qnapVersion =
                        OsUtils.execReadToString("getcfg system version", true) +
                        OsUtils.execReadToString("getcfg system 'Number'", true);
                nasInfo.setQnapVersion(qnapVersion.replace("\n", "").replace("\r", ""));
                break;

            case SYNOLOGY_NAS:
                nasInfo.setSynology(true);
                // The model is the host name printed by uname -n, with line breaks removed.
                nasInfo.setSynologyModel(OsUtils.execReadToString("uname -n", true).replace("\n", "").replace("\r", ""));

                String resultVersion = OsUtils.execReadToString("cat /etc/VERSION", true);
                String synologyVersion = null;

                // Uses the same first-match and quote stripping as the WD_NAS model, so a line
                // productversion="7.2" yields 7.2.
                pattern = Pattern.compile("productversion=(.*)");
                matcher = pattern.matcher(resultVersion);

                if (matcher.find()) {
                    synologyVersion = matcher.group(1).replaceAll("^\"|\"$","");
                }

                nasInfo.setSynologyVersion(synologyVersion.replace("\n", "").replace("\r", ""));
                break;

            case ASUSTOR_NAS:
                nasInfo.setAustor(true);
                nasInfo.setAsustorModel(OsUtils.execReadToString("uname -n", true).replace("\n", "").replace("\r", ""));

                String resultAsustorVersion = OsUtils.execReadToString("cat /etc/nas.conf", true);
                String version = null;

                // The pattern requires exactly one space on each side of the equals sign, and no
                // quotes are stripped. So Baseversion = 4.0 yields 4.0.
                pattern = Pattern.compile("Baseversion = (.*)");
                matcher = pattern.matcher(resultAsustorVersion);

                if (matcher.find()) {
                    version = matcher.group(1);
                }

                nasInfo.setAsustorVersion(version.replace("\n", "").replace("\r", ""));
                break;

            case NETGEAR_NAS:
                nasInfo.setNetgear(true);

                String modelString = OsUtils.execReadToString("cat /proc/readynas/model", true);
                String netgearModel = null;

                // Without the MULTILINE flag, ^ and $ anchor to the whole output, and $ also
                // accepts one final line terminator. The model is therefore found only when the
                // file holds a single line: Ready, then non-digits, a space and digits. Otherwise
                // netgearModel stays null.
                pattern = Pattern.compile("^(Ready\\D* [0-9]*)$");
                matcher = pattern.matcher(modelString);

                if (matcher.find()) {
                    netgearModel = matcher.group(1);
                }

                nasInfo.setNetgearModel(netgearModel);

                String versionString = OsUtils.execReadToString("cat /etc/os_version", true);
                // The version is the text between the first = and the first comma. For example,
                // a=1.2.3,b=x gives 1.2.3.
                nasInfo.setNetgearVersion(versionString.substring(versionString.indexOf("=") + 1, versionString.indexOf(",")));
                break;

            // Both host types share the FreeNas flag and version field. The version output is
            // stored unmodified, line breaks included.
            case FREENAS:
            case TRUENAS:
                nasInfo.setFreeNas(true);
                nasInfo.setFreeNasVersion(OsUtils.execReadToString("cat /etc/version", true));
                break;
        }

        return nasInfo;
    }

    /**
     * Walks every Job and tallies backup, replication and site recovery jobs, plus the objects
     * each hypervisor type protects. VM counts rise once per job object that resolves, so a VM in
     * two jobs is counted twice. Socket counts add each host's sockets once per run, keyed by host
     * UUID in one set per platform and job kind. Example: two vmware backup jobs, each holding one
     * VM on the same 2-socket host, give 2 VMs and 2 sockets.
     */
    private JobInfo constructJobInfo() throws Exception {
        JobInfo jobInfo = new JobInfo();

        // Backup and replication use separate sets, so a host that serves both kinds of job adds
        // its sockets to both totals.
        Set<String> countedVmwareBackup = new HashSet<>();
        Set<String> countedHyperVBackup = new HashSet<>();
        Set<String> countedNutanixBackup = new HashSet<>();
        Set<String> countedVcloudBackup = new HashSet<>();
        Set<String> countedVmwareReplication = new HashSet<>();
        Set<String> countedHyperVReplication = new HashSet<>();

        int noOfBackupJobs = 0;
        int noOfVMwareBackupJobs = 0;
        int noOfSocketsVMwareBackupJobs = 0;
        int noOfVmsVMwareBackupJobs = 0;
        int noOfVcloudBackupJobs = 0;
        int noOfSocketsVcloudBackupJobs = 0;
        int noOfVmsVcloudBackupJobs = 0;
        int noOfAmazonEc2BackupJobs = 0;
        int noOfInstancesAmazonEc2BackupJobs = 0;
        int noOfHyperVBackupJobs = 0;
        int noOfSocketsHyperVBackupJobs = 0;
        int noOfVmsHyperVBackupJobs = 0;
        int noOfPhysicalBackupJobs = 0;
        int noOfServersPhysicalBackupJobs = 0;
        int noOfWorkstationsPhysicalBackupJobs = 0;
        int noOfNutanixBackupJobs = 0;
        int noOfSocketsNutanixBackupJobs = 0;
        int noOfVmsNutanixBackupJobs = 0;
        int noOfMS365BackupJobs = 0;
        int noOfUserMailboxesMS365BackupJobs = 0;
        int noOfGroupMailboxesMS365BackupJobs = 0;
        int noOfOtherMailboxesMS365BackupJobs = 0;
        int noOfOnedrivesMS365BackupJobs = 0;
        int noOfNonPersonalSitesMS365BackupJobs = 0;
        int noOfPersonalSitesMS365BackupJobs = 0;
        int noOfGroupSitesMS365BackupJobs = 0;
        int noOfTeamsMS365BackupJobs = 0;
        int noOfOracleBackupJobs = 0;
        int noOfReplicationJobs = 0;
        int noOfVMwareReplicationJobs = 0;
        int noOfVmsVMwareReplicationJobs = 0;
        int noOfSocketsVMwareReplicationJobs = 0;
        int noOfAmazonEC2ReplicationJobs = 0;
        int noOfInstanceAmazonEC2ReplicationJobs = 0;
        int noOfHyperVReplicationJobs = 0;
        int noOfSocketsHyperVReplicationJobs = 0;
        int noOfVmsHyperVReplicationJobs = 0;
        int noOfSiteRecoveryJobs = 0;
        int noOfFileShareBackupJobs = 0;

        try {
            List<Job> jobList = gr.getAll(Job.class);

            for (Job job : jobList) {
                Job.TYPE jobType = job.getType();
                // Job objects are collected before the switch for every job, including site
                // recovery and other types that never use them.
                List<JobObject> jobObjects = jobService.collectJobObjectsByJob(job);

                switch (jobType) {
                    case BACKUP:
                        noOfBackupJobs++;

                        if (job.getHvType() == CommonConstants.HvType.VMWARE) {
                            noOfVMwareBackupJobs++;

                            for (JobObject jobObject : jobObjects) {
                                if (InventoryTypeService.isVm(jobObject.getSourceVid())) {
                                    // InventoryUtils.get resolves the source vid to its entity. A
                                    // vid that no longer resolves gives null and is skipped
                                    // without being counted.
                                    VirtualMachine virtualMachine = (VirtualMachine) InventoryUtils.get(gr, jobObject.getSourceVid());

                                    if (virtualMachine != null) {
                                        noOfVmsVMwareBackupJobs++;

                                        // The host reached from the VM is reattached through gr
                                        // before its UUID and socket count are read.
                                        EsxHost esxHost = gr.reattach(virtualMachine.getHost());

                                        if (!countedVmwareBackup.contains(esxHost.getUuid())) {
                                            noOfSocketsVMwareBackupJobs += esxHost.getSocketCount();
                                            countedVmwareBackup.add(esxHost.getUuid());
                                        }
                                    }
                                }
                            }
                        } else if (job.getHvType() == CommonConstants.HvType.VCLOUD) {
                            noOfVcloudBackupJobs++;

                            for (JobObject jobObject : jobObjects) {
                                if (InventoryTypeService.isVm(jobObject.getSourceVid())) {
                                    SourceItem sourceItem = (SourceItem) InventoryUtils.get(gr, jobObject.getSourceVid());

                                    // The instanceof test also filters out a null lookup result,
                                    // since null is never an instance of any type.
                                    if (sourceItem instanceof com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine) {
                                        com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine virtualMachine = (com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine) sourceItem;
                                        noOfVmsVcloudBackupJobs++;

                                        Host host = gr.reattach(virtualMachine.getHost());

                                        if (!countedVcloudBackup.contains(host.getUuid())) {
                                            noOfSocketsVcloudBackupJobs += host.getSocketCount();
                                            countedVcloudBackup.add(host.getUuid());
                                        }
                                    }
                                } else {
                                    // A non-VM object is expanded one level into its child source
                                    // objects. Only children that resolve to vcloud VMs are
                                    // counted, with their hosts de-duplicated in the same
                                    // countedVcloudBackup set.
                                    List<? extends SourceObject> childJobObjects = jobService.getChildrenFromParentSourceObject(jobObject);

                                    for (SourceObject childJobObject : childJobObjects) {
                                        SourceItem childSourceItem = (SourceItem) InventoryUtils.get(gr, childJobObject.getSourceVid());

                                        if (childSourceItem instanceof com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine) {
                                            com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine virtualMachine = (com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine) childSourceItem;
                                            noOfVmsVcloudBackupJobs++;

                                            Host host = gr.reattach(virtualMachine.getHost());
                                            if (!countedVcloudBackup.contains(host.getUuid())) {
                                                noOfSocketsVcloudBackupJobs += host.getSocketCount();
                                                countedVcloudBackup.add(host.getUuid());
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (job.getHvType() == CommonConstants.HvType.HYPERV) {
                            noOfHyperVBackupJobs++;

                            for (JobObject jobObject : jobObjects) {
                                if (InventoryTypeService.isVm(jobObject.getSourceVid())) {
                                    com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine virtualMachine = (com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine)
                                            InventoryUtils.get(gr, jobObject.getSourceVid());

                                    if (virtualMachine != null) {
                                        com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost hypervHost = gr.reattach(virtualMachine.getHost());
                                        noOfVmsHyperVBackupJobs++;

                                        if (!countedHyperVBackup.contains(hypervHost.getUuid())) {
                                            noOfSocketsHyperVBackupJobs += hypervHost.getSocketCount();
                                            countedHyperVBackup.add(hypervHost.getUuid());
                                        }
                                    }
                                }
                            }
                        } else if (job.getHvType() == CommonConstants.HvType.AWS) {
                            noOfAmazonEc2BackupJobs++;

                            for (JobObject jobObject : jobObjects) {
                                // There is no isVm check here. Every job object of an AWS job is
                                // resolved and cast to Ec2Instance, and the non-null results are
                                // counted.
                                Ec2Instance ec2Instance = (Ec2Instance) InventoryUtils.get(gr, jobObject.getSourceVid());

                                if (ec2Instance != null) {
                                    noOfInstancesAmazonEc2BackupJobs++;
                                }
                            }
                        } else if (job.getHvType() == CommonConstants.HvType.PHYSICAL) {
                            noOfPhysicalBackupJobs++;

                            for (JobObject jobObject : jobObjects) {
                                // Each resolved machine counts as either a server or a
                                // workstation; no socket figures are kept for physical jobs.
                                PhysicalMachine physicalMachine = (PhysicalMachine) InventoryUtils.get(gr, jobObject.getSourceVid());

                                if (physicalMachine != null) {
                                    if (physicalMachine.isPhysicalServer()) {
                                        noOfServersPhysicalBackupJobs++;
                                    } else {
                                        noOfWorkstationsPhysicalBackupJobs++;
                                    }
                                }
                            }
                        } else if (job.getHvType() == CommonConstants.HvType.NUTANIX) {
                            noOfNutanixBackupJobs++;

                            for (JobObject jobObject : jobObjects) {
                                if (InventoryTypeService.isVm(jobObject.getSourceVid())) {
                                    com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine virtualMachine = (com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine)
                                            InventoryUtils.get(gr, jobObject.getSourceVid());

                                    if (virtualMachine != null) {
                                        // For nutanix, the VM's host is a NutanixCluster, so
                                        // sockets are de-duplicated per cluster UUID rather than
                                        // per host.
                                        NutanixCluster nutanixCluster = gr.reattach(virtualMachine.getHost());
                                        noOfVmsNutanixBackupJobs++;

                                        if (!countedNutanixBackup.contains(nutanixCluster.getUuid())) {
                                            noOfSocketsNutanixBackupJobs += nutanixCluster.getSocketCount();
                                            countedNutanixBackup.add(nutanixCluster.getUuid());
                                        }
                                    }
                                }
                            }
                        } else if (job.getHvType() == CommonConstants.HvType.OFFICE365) {
                            noOfMS365BackupJobs++;

                            // The object list is loaded again for this branch. Items are
                            // classified by the vid type checks in this order: mailbox, drive,
                            // team, site. Anything else is ignored.
                            List<JobObject> jobObjectList = jobService.collectJobObjectsByJob(job);

                            for (JobObject jobObject : jobObjectList) {
                                if (InventoryTypeService.isMailbox(jobObject.getSourceVid())) {
                                    ExchangeMailbox mb = (ExchangeMailbox) InventoryUtils.get(gr, jobObject.getSourceVid());

                                    if (mb != null) {
                                        // GROUP and USER mailboxes have their own counters; every
                                        // other mailbox type falls into the other-mailbox counter.
                                        switch (mb.getMailboxType()) {
                                            case GROUP:
                                                noOfGroupMailboxesMS365BackupJobs++;
                                                break;

                                            case USER:
                                                noOfUserMailboxesMS365BackupJobs++;
                                                break;

                                            default:
                                                noOfOtherMailboxesMS365BackupJobs++;
                                                break;
                                        }
                                    }
                                } else if (InventoryTypeService.isDrive(jobObject.getSourceVid())) {
                                    noOfOnedrivesMS365BackupJobs++;
                                } else if (InventoryTypeService.isTeam(jobObject.getSourceVid())) {
                                    noOfTeamsMS365BackupJobs++;
                                } else if (InventoryTypeService.isSite(jobObject.getSourceVid())) {
                                    SharePoint sp = (SharePoint) InventoryUtils.get(gr, jobObject.getSourceVid());

                                    if (sp != null) {
                                        // The kind of site comes from the site's type group. A
                                        // site whose group type is none of the three SharePoint
                                        // types is not counted.
                                        switch (sp.getOffice365TypeGroup().getType()) {
                                            case SHARE_POINT_NON_PERSONAL:
                                                noOfNonPersonalSitesMS365BackupJobs++;
                                                break;

                                            case SHARE_POINT_PERSONAL:
                                                noOfPersonalSitesMS365BackupJobs++;
                                                break;

                                            case SHARE_POINT_GROUP:
                                                noOfGroupSitesMS365BackupJobs++;
                                                break;
                                        }
                                    }
                                }
                            }
                        } else if (job.getHvType() == CommonConstants.HvType.ORACLERMAN) {
                            // ORACLERMAN and NAS backup jobs add only to their job counts; their
                            // objects are not examined.
                            noOfOracleBackupJobs++;
                        } else if (job.getHvType() == CommonConstants.HvType.NAS) {
                            noOfFileShareBackupJobs++;
                        }
                        break;

                    case REPLICATION:
                        noOfReplicationJobs++;

                        // Replication covers only the VMWARE, HYPERV and AWS types. It uses the
                        // same resolution and de-duplication rules as backup but its own sets.
                        // Replication jobs of other types add to noOfReplicationJobs alone.
                        if (job.getHvType() == CommonConstants.HvType.VMWARE) {
                            noOfVMwareReplicationJobs++;

                            for (JobObject jobObject : jobObjects) {
                                if (InventoryTypeService.isVm(jobObject.getSourceVid())) {
                                    VirtualMachine virtualMachine = (VirtualMachine) InventoryUtils.get(gr, jobObject.getSourceVid());

                                    if (virtualMachine != null) {
                                        noOfVmsVMwareReplicationJobs++;

                                        EsxHost esxHost = gr.reattach(virtualMachine.getHost());
                                        if (!countedVmwareReplication.contains(esxHost.getUuid())) {
                                            noOfSocketsVMwareReplicationJobs += esxHost.getSocketCount();
                                            countedVmwareReplication.add(esxHost.getUuid());
                                        }
                                    }
                                }
                            }
                        } else if (job.getHvType() == CommonConstants.HvType.HYPERV) {
                            noOfHyperVReplicationJobs++;

                            for (JobObject jobObject : jobObjects) {
                                if (InventoryTypeService.isVm(jobObject.getSourceVid())) {
                                    com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine virtualMachine =
                                            (com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine) InventoryUtils.get(gr, jobObject.getSourceVid());

                                    if (virtualMachine != null) {
                                        noOfVmsHyperVReplicationJobs++;

                                        com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost hypervHost = gr.reattach(virtualMachine.getHost());
                                        if (!countedHyperVReplication.contains(hypervHost.getUuid())) {
                                            noOfSocketsHyperVReplicationJobs += hypervHost.getSocketCount();
                                            countedHyperVReplication.add(hypervHost.getUuid());
                                        }
                                    }
                                }
                            }
                        } else if (job.getHvType() == CommonConstants.HvType.AWS) {
                            noOfAmazonEC2ReplicationJobs++;

                            for (JobObject jobObject : jobObjects) {
                                Ec2Instance ec2Instance = (Ec2Instance) InventoryUtils.get(gr, jobObject.getSourceVid());

                                if (ec2Instance != null) {
                                    noOfInstanceAmazonEC2ReplicationJobs++;
                                }
                            }
                        }
                        break;

                    case SITE_RECOVERY:
                        noOfSiteRecoveryJobs++;
                        break;
                    // Job types other than BACKUP, REPLICATION and SITE_RECOVERY are not counted
                    // at all.
                    default:
                }
            }

            // Each counter is copied into JobInfo once, after the loop. The totals per job kind
            // include jobs of hypervisor types that have no branch above; for example, every
            // backup job raises noOfBackupJobs.
            jobInfo
                .setNoOfBackupJobs(noOfBackupJobs)
                .setNoOfVMwareBackupJobs(noOfVMwareBackupJobs)
                .setNoOfAmazonEc2BackupJobs(noOfAmazonEc2BackupJobs)
                .setNoOfVmsVMwareInBackupJobs(noOfVmsVMwareBackupJobs)
                .setNoOfSocketsInVMwareBackupJobs(noOfSocketsVMwareBackupJobs)
                .setNoOfVcloudBackupJobs(noOfVcloudBackupJobs)
                .setNoOfSocketsInVcloudBackupJobs(noOfSocketsVcloudBackupJobs)
                .setNoOfVmsInVcloudBackupJobs(noOfVmsVcloudBackupJobs)
                .setNoOfInstancesAmazonEc2InBackupJobs(noOfInstancesAmazonEc2BackupJobs)
                .setNoOfHyperVBackupJobs(noOfHyperVBackupJobs)
                .setNoOfSocketsInHypervBackupJobs(noOfSocketsHyperVBackupJobs)
                .setNoOfVmsInHypervBackupJobs(noOfVmsHyperVBackupJobs)
                .setNoOfPhysicalBackupJobs(noOfPhysicalBackupJobs)
                .setNoOfServersInPhysicalBackupJobs(noOfServersPhysicalBackupJobs)
                .setNoOfWorkstationsInPhysicalBackupJobs(noOfWorkstationsPhysicalBackupJobs)
                .setNoOfNutanixBackupJobs(noOfNutanixBackupJobs)
                .setNoOfSocketsInNutanixBackupJobs(noOfSocketsNutanixBackupJobs)
                .setNoOfVmsInNutanixBackupJobs(noOfVmsNutanixBackupJobs)
                .setNoOfMS365BackupJobs(noOfMS365BackupJobs)
                .setNoOfUserMailboxesInMS365BackupJobs(noOfUserMailboxesMS365BackupJobs)
                .setNoOfGroupMailboxesInMS365BackupJobs(noOfGroupMailboxesMS365BackupJobs)
                .setNoOfOtherMailboxesInMS365BackupJobs(noOfOtherMailboxesMS365BackupJobs)
                .setNoOfOnedrivesInMS365BackupJobs(noOfOnedrivesMS365BackupJobs)
                .setNoOfNonPersonalSitesInMS365BackupJobs(noOfNonPersonalSitesMS365BackupJobs)
                .setNoOfPersonalSitesInMS365BackupJobs(noOfPersonalSitesMS365BackupJobs)
                .setNoOfGroupSitesInMS365BackupJobs(noOfGroupSitesMS365BackupJobs)
                .setNoOfTeamsInMS365BackupJobs(noOfTeamsMS365BackupJobs)
                .setNoOfOracleBackupJobs(noOfOracleBackupJobs)
                .setNoOfFileShareBackupJobs(noOfFileShareBackupJobs)
                .setNoOfReplicationJobs(noOfReplicationJobs)
                .setNoOfVMwareReplicationJobs(noOfVMwareReplicationJobs)
                .setNoOfVmsInVMwareReplicationJobs(noOfVmsVMwareReplicationJobs)
                .setNoOfSocketsInVMwareReplicationJobs(noOfSocketsVMwareReplicationJobs)
                .setNoOfAmazonEC2ReplicationJobs(noOfAmazonEC2ReplicationJobs)
                .setNoOfInstanceInAmazonEC2ReplicationJobs(noOfInstanceAmazonEC2ReplicationJobs)
                .setNoOfHyperVReplicationJobs(noOfHyperVReplicationJobs)
                .setNoOfSocketsInHyperVReplicationJobs(noOfSocketsHyperVReplicationJobs)
                .setNoOfVmsInHyperVReplicationJobs(noOfVmsHyperVReplicationJobs)
                .setNoOfSiteRecoveryJobs(noOfSiteRecoveryJobs)
            ;
            return jobInfo;
        } catch (Exception e) {
            // Any failure while loading or counting aborts the whole section. The exception is
            // wrapped here, and run wraps it once more.
            throw new ProductUsageServiceException(e);
        }
    }

    /**
     * Lists what this installation has assigned to tenants, checking each entity with
     * MultiTenantUtils. Outside multitenancy mode nothing is queried, and the section carries zero
     * counts and empty lists.
     */
    private TenantInventoryData constructTenantInventoryData() throws Exception {
        TenantInventoryData tenantInventoryData = new TenantInventoryData();

        boolean isMtMode = MultitenancyInfoService.isMultitenancyModeEnabled();

        List<AssignedVmware> assignedVmwareList = new ArrayList<>();
        List<AssignedEsxiHost> assignedEsxiHostList = new ArrayList<>();
        List<AssignedHypervHost> assignedHypervHostList = new ArrayList<>();
        List<AssignedHypervCluster> assignedHypervClusterList = new ArrayList<>();
        List<AssignedPhysicalServer> assignedPhysicalServerList = new ArrayList<>();
        List<AssignedPhysicalWorkstation> assignedPhysicalWorkstationList = new ArrayList<>();

        int noOfAssignedVCenters = 0;
        int noOfAssignedEsxiHosts = 0;
        int noOfAssignedHypervHosts = 0;
        int noOfAssignedHypervClusters = 0;
        int noOfAssignedPhysicalServers = 0;
        int noOfAssignedPhysicalWorkstations = 0;

        if(isMtMode) {
            List<EsxHost> esxHostList = gr.getAll(EsxHost.class);

            for (EsxHost esxHost : esxHostList) {
                // Each assigned ESX host is listed with its version, sockets and VM count, whether
                // or not it sits under a vCenter. Such a host can therefore also add to an
                // assigned vCenter's totals below.
                if (MultiTenantUtils.isAssignedHost(esxHost)) {

                    noOfAssignedEsxiHosts++;
                    AssignedEsxiHost assignedEsxiHost =new AssignedEsxiHost()
                            .setVersion(esxHost.getIdentityInfo().getVersion())
                            .setNoOfSocket(esxHost.getSocketCount())
                            .setNoOfVm(virtualMachineService.countByEsxHost(esxHost, false).getOne());
                    assignedEsxiHostList.add(assignedEsxiHost);

                }
            }

            List<VmwareDiscoveryItem> vmwareDiscoveryItemList = gr.getAll(VmwareDiscoveryItem.class);

            // A vCenter counts only when its discovery item is assigned and a VirtualCenter exists
            // for it. Unlike in the discovered-inventory summary, its hosts are summed without
            // UUID de-duplication.
            for (VmwareDiscoveryItem vmwareDiscoveryItem : vmwareDiscoveryItemList) {
                // filter discovered vmware
                if (MultiTenantUtils.isAssignedDiscoveryItem(vmwareDiscoveryItem) && virtualCenterService.getWithDiscoveryItem(vmwareDiscoveryItem) != null) {

                    noOfAssignedVCenters++;

                    VirtualCenter virtualCenter = virtualCenterService.getWithDiscoveryItem(vmwareDiscoveryItem);

                    String version = virtualCenter.getVersion();
                    List<EsxHost> esxHosts = esxHostService.getByVc(virtualCenter);
                    int noOfSocket = 0;
                    int noOfVm = 0;

                    for (EsxHost esxHost : esxHosts) {
                        noOfSocket += esxHost.getSocketCount();
                        Pair<Integer, Integer> countResult = virtualMachineService.countByEsxHost(esxHost, false);
                        noOfVm += (int) countResult.getOne();
                    }

                    AssignedVmware assignedVmware = new AssignedVmware()
                            .setHypervisorVersion(version)
                            .setNoOfSocket(noOfSocket)
                            .setNoOfVmsInVmwareHost(noOfVm);
                    assignedVmwareList.add(assignedVmware);
                }
            }

            List<com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost> hyperVHosts = gr.getAll(com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost.class);

            // Assignment of hyperv hosts is checked per host here, while the clusters below are
            // checked through their discovery item.
            for (com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost host : hyperVHosts) {
                if (MultiTenantUtils.isAssignedHost(host)) {
                    noOfAssignedHypervHosts++;
                    AssignedHypervHost assignedHyperVHost = new AssignedHypervHost()
                            .setHypervisorVersion(HypervHostService.getHypervVersion(host.getVersion()).getName())
                            .setNoOfSocket(host.getSocketCount())
                            .setNoOfVms(hyperVVirtualMachineService.countByHost(host));
                    assignedHypervHostList.add(assignedHyperVHost);
                }
            }

            List<HypervDiscoveryItem> hypervDiscoveryItems = gr.getAll(HypervDiscoveryItem.class);

            for (HypervDiscoveryItem hypervDiscoveryItem : hypervDiscoveryItems) {
                // As in the discovered summary, one entry is added per cluster host. So 2 assigned
                // clusters of 3 hosts each give a count of 2 and 6 entries. An assigned item
                // without a cluster adds nothing here.
                if (MultiTenantUtils.isAssignedDiscoveryItem(hypervDiscoveryItem)) {
                    HypervCluster hypervCluster = hyperVClusterService.getByDiscoveryItem(hypervDiscoveryItem);

                    if (hypervCluster != null) {
                        noOfAssignedHypervClusters++;

                        List<com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost> clusterHosts = hyperVHostService.getByCluster(hypervCluster);

                        for (com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost host : clusterHosts) {
                            AssignedHypervCluster assignedHypervCluster = new AssignedHypervCluster()
                                    .setNoOfSocket(host.getSocketCount())
                                    .setNoOfVm(hyperVVirtualMachineService.countByHost(host));
                            assignedHypervClusterList.add(assignedHypervCluster);
                        }
                    }
                }
            }

            List<PhysicalMachine> physicalMachineList = gr.getAll(PhysicalMachine.class);

            for (PhysicalMachine physicalMachine : physicalMachineList) {
                // Physical machines are tested with isAssignedVirtualMachine, then split into
                // servers and workstations as in the other sections.
                if (MultiTenantUtils.isAssignedVirtualMachine(physicalMachine)) {

                    if (physicalMachine.isPhysicalServer()) {

                        noOfAssignedPhysicalServers++;

                        AssignedPhysicalServer assignedPhysicalServer = new AssignedPhysicalServer()
                                .setPhysicalServerOsType(physicalMachine.getOsName())
                                .setPhysicalServerOsVersion(physicalMachine.getOsVersion());
                        assignedPhysicalServerList.add(assignedPhysicalServer);
                    } else {

                        noOfAssignedPhysicalWorkstations++;
                        AssignedPhysicalWorkstation assignedPhysicalWorkstation =new AssignedPhysicalWorkstation()
                                .setPhysicalWorkstationOsType(physicalMachine.getOsName())
                                .setPhysicalWorkstationOsVersion(physicalMachine.getOsVersion());
                        assignedPhysicalWorkstationList.add(assignedPhysicalWorkstation);
                    }
                }
            }
        }

        // Counts and lists are set on both paths, so outside multitenancy mode the section still
        // exists, with zeros and empty lists.
        tenantInventoryData
            .setNoOfAssignedVcenters(noOfAssignedVCenters)
            .setAssignedVMware(assignedVmwareList)
            .setNoOfAssignedEsxiHosts(noOfAssignedEsxiHosts)
            .setAssignedEsxiHost(assignedEsxiHostList)
            .setNoOfAssignedHypervHosts(noOfAssignedHypervHosts)
            .setAssignedHyperV(assignedHypervHostList)
            .setNoOfAssignedHypervClusters(noOfAssignedHypervClusters)
            .setAssignedHypervCluster(assignedHypervClusterList)
            .setAssignedPhysicalWorkstation(assignedPhysicalWorkstationList)
            .setAssignedPhysicalServer(assignedPhysicalServerList)
            .setNoOfAssignedPhysicalServers(noOfAssignedPhysicalServers)
            .setNoOfAssignedPhysicalWorkstations(noOfAssignedPhysicalWorkstations);

        return tenantInventoryData;
    }

    /**
     * Builds one RepositoryInfo per repository from getAllRepositories, with its recovery-point
     * total, space figures, location name as type, and backup count from its stats.
     */
    private List<RepositoryInfo> constructRepositoryInfo() throws Exception {
        List<RepositoryInfo> repositoryInfoList = new ArrayList<>();

        List<BackupRepository> backupRepositoryList = backupService.getAllRepositories();

        for(BackupRepository backupRepository : backupRepositoryList) {
            int noOfSavepoint = 0;
            // Recovery points are the sum of getSavepointCount over every backup object stored in
            // the repository. A repository without objects reports 0.
            List<BackupObject> backupObjects = backupObjectService.getByRepository(backupRepository);
            for (BackupObject backupObject : backupObjects) {
                noOfSavepoint += backupObjectService.getSavepointCount(backupObject);
            }

            // Free and consumed space are divided by 1073741824 (1024 cubed) as doubles and
            // rounded to one decimal. Example: free 5368709120 gives 5.0 and consumed 1610612736
            // gives 1.5.
            double freeSpace = CommonUtils.roundDecimal(backupRepository.getFreeSpace() / (double) 1073741824L, 1);
            double usedSpace = CommonUtils.roundDecimal(backupRepository.getConsumedSpace() / (double) 1073741824L, 1);

            // Total space is the sum of the two already-rounded values, 6.5 in the example above.
            // It is not a separate rounding of the raw total.
            RepositoryInfo repositoryInfo = new RepositoryInfo()
                    .setRepositoryType(backupRepository.getLocationName())
                    .setRepositoryFreeSpace(freeSpace)
                    .setRepositorySpace(usedSpace + freeSpace)
                    .setRepositoryUsedSpace(usedSpace)
                    .setNoOfBackups(backupRepository.getStats().getBackupCount())
                    .setNoOfRecoveryPoints(noOfSavepoint);

            repositoryInfoList.add(repositoryInfo);
        }

        return repositoryInfoList;
    }

    /**
     * Creates the output file, writes the metadata as the single entry of a zip archive, and
     * returns the file. If creating or writing fails, the stream is finished and closed if it was
     * opened, the file is deleted quietly, and null is returned. An IOException thrown by that
     * cleanup itself propagates to the caller.
     */
    private File writeProductUsageBundle(ProductUsageBundleMetadata metadata) throws IOException {

        File cbFile = null;
        ZipOutputStream zos = null;

        try {
            // If createOutputFile throws, cbFile is still null. FileUtils.deleteQuietly accepts
            // null and does nothing with it.
            cbFile = createOutputFile();
            // Writes the zip over a buffered file stream. Closing zos also closes the buffered and
            // file streams beneath it.
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(cbFile)));

            // Opens the single entry and writes the JSON into it; the entry stays open until the
            // closeEntry call that follows.
            addMetadataToBundle(metadata, zos);

            // Closes the entry opened in addMetadataToBundle. finish then writes the rest of the
            // archive, including the zip central directory, before close releases the file.
            zos.closeEntry();

            zos.finish();
            zos.close();
        } catch (Throwable t) {
            // zos is null only when creating the file or opening the stream failed, and then there
            // is nothing to finish.
            if (zos != null) {
                zos.finish();
                zos.close();
            }

            FileUtils.deleteQuietly(cbFile);
            cbFile = null;
        }

        // Holds the written file on success and null after cleanup on failure.
        return cbFile;
    }

    /**
     * Opens the entry named by ProductUsageBundleMetadata.TARGET_FILE and streams the metadata
     * into it as JSON, using the shared Gson instance with ProductUsageBundleMetadata given
     * explicitly as the type to serialize.
     */
    private void addMetadataToBundle(ProductUsageBundleMetadata metadata, ZipOutputStream zos) throws IOException {
        zos.putNextEntry(new ZipEntry(ProductUsageBundleMetadata.TARGET_FILE));
        JsonWriter writer = SerializationUtils.createJsonWriter(zos);
        SerializationUtils.getSharedGsonInstance().toJson(metadata, ProductUsageBundleMetadata.class, writer);
        // Only flush is called here. The buffered JSON must reach the zip entry before closeEntry,
        // and zos must stay open so the caller can close the entry and finish the archive.
        writer.flush();
    }

    /**
     * Chooses a fresh path in the temp storage folder. The file itself is created on disk when
     * writeProductUsageBundle opens a FileOutputStream on it.
     */
    private File createOutputFile() throws StorageFolderServiceException {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        // The name combines a formatted timestamp and a random UUID through a localized template.
        // Two bundles made with the same timestamp therefore still get different names.
        String fileName = Lang.get("services.productusage.bundle.default.fname", RenderingUtils.prettyDate(now, LocaleUtils.getTimestampFormat4()), UUID.randomUUID().toString());
        String fullFileName = RenderingUtils.renderFilename(fileName + ".zip", "-");
        // getFolder can throw StorageFolderServiceException. That exception lands in
        // writeProductUsageBundle's catch, which then returns null.
        return new File(storageFolderService.getFolder("temp"), fullFileName);
    }
}
