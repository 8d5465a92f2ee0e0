/*
 * Converts server-side domain objects and enums into the plugin API's DTOs and constants:
 * hypervisor, recovery, repository, job and credential types, transporter hosts, backup
 * repositories, tape locations and NAS discovery requests. It also maps resource type identifiers
 * between the server and the plugins in both directions, handing each hypervisor's types to that
 * hypervisor's helper service. Every method is static and the class has no fields, so calls share
 * no state and need no order. The transporter-host conversions follow one pattern: copy the name,
 * address, port range and load factor, convert the logging level with DtoHelperService.convertTo,
 * take key and fingerprint bytes from the host's runtime info, then optionally add credentials or
 * a proxy. Enum values without a mapping throw FeatureNotSupportedException instead of falling
 * back to a default.
 */
package com.company.product.services.core.facade;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.model.PluginTapeBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoRequest;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.plugin.AwsPluginDtoHelperService;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.plugin.HypervPluginDtoHelperService;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.plugin.NutanixPluginDtoHelperService;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.plugin.Office365PluginDtoHelperService;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.plugin.PhysicalPluginDtoHelperService;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.plugin.VcloudPluginDtoHelperService;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.certificate.core.model.Certificate;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.hypervisor.interfaces.storage.BackupObjectStorage;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean, but every member is static, so callers can use it without
 * injection.
 */
@Service
public class PluginDtoHelperService {

    /**
     * Maps the server hypervisor kind to the plugin kind one-to-one, except that NONE becomes
     * UNIVERSAL. A null argument fails in the switch with a NullPointerException before any case
     * is reached.
     */
    public static PluginConstants.PLUGIN_TYPE toPluginType(CommonConstants.HvType hvType) {
        PluginConstants.PLUGIN_TYPE type;
        switch (hvType) {
            case VMWARE:
                type = PluginConstants.PLUGIN_TYPE.VMWARE;
                break;
            case AWS:
                type = PluginConstants.PLUGIN_TYPE.AWS;
                break;
            case HYPERV:
                type = PluginConstants.PLUGIN_TYPE.HYPERV;
                break;
            case NONE:
                type = PluginConstants.PLUGIN_TYPE.UNIVERSAL;
                break;
            case PHYSICAL:
                type = PluginConstants.PLUGIN_TYPE.PHYSICAL;
                break;
            case NUTANIX:
                type = PluginConstants.PLUGIN_TYPE.NUTANIX;
                break;
            case OFFICE365:
                type = PluginConstants.PLUGIN_TYPE.OFFICE365;
                break;
            case VCLOUD:
                type = PluginConstants.PLUGIN_TYPE.VCLOUD;
                break;
            case NAS:
                type = PluginConstants.PLUGIN_TYPE.NAS;
                break;
            // Reached by any HvType constant not listed above, so a new hypervisor kind must be
            // added here or every caller of this overload fails.
            default: throw new FeatureNotSupportedException("unknown hypervisor type " + hvType);
        }
        return type;
    }

    /**
     * Only SYNTHETIC and PRODUCTION have plugin counterparts; any other recovery type is rejected.
     */
    public static JobConstants.RECOVERY_TYPE toPluginType(JobOptions.RECOVERY_TYPE recoveryType) {
        switch (recoveryType) {
            case SYNTHETIC: return JobConstants.RECOVERY_TYPE.SYNTHETIC;
            case PRODUCTION: return JobConstants.RECOVERY_TYPE.PRODUCTION;
            default: throw new FeatureNotSupportedException("unknown type " + recoveryType);
        }
    }

    /**
     * Builds a transporter DTO with no credentials. A null host gives null, but a non-null host
     * must have runtime info, because the key and fingerprint bytes are read from it without a
     * check.
     */
    public static TransporterHostInfo toPluginType(TransporterHost transporterHost) {
        if (transporterHost == null) return null;
        return new TransporterHostInfo(
                transporterHost.getName(),
                transporterHost.getHost(),
                transporterHost.getPort(),
                transporterHost.getDataPortRangeStart(),
                transporterHost.getDataPortRangeEnd(),
                transporterHost.getLoadFactor(),
                DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                transporterHost.getRuntimeInfo().getKeyInBytes(),
                transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                transporterHost.getIsProxyTransporter()
        );
    }

    /**
     * Builds the same base DTO as the single-argument toPluginType and then adds proxy connection
     * data. A null proxy leaves the proxy info unset.
     */
    public static TransporterHostInfo toPluginTypeWithProxy(TransporterHost transporterHost, TransporterHost proxyTransporterHost) {
        if (transporterHost == null) return null;
        TransporterHostInfo transporterHostInfo = new TransporterHostInfo(
                transporterHost.getName(),
                transporterHost.getHost(),
                transporterHost.getPort(),
                transporterHost.getDataPortRangeStart(),
                transporterHost.getDataPortRangeEnd(),
                transporterHost.getLoadFactor(),
                DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                transporterHost.getRuntimeInfo().getKeyInBytes(),
                transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                transporterHost.getIsProxyTransporter()
        );
        // The guard means the proxy setter is called only when a proxy host is present.
        if (Objects.nonNull(proxyTransporterHost)) transporterHostInfo.setTransporterHostProxyInfo(
                toTransporterHostProxyInfo(proxyTransporterHost));
        return transporterHostInfo;
    }

    /**
     * The credential-bearing form of the transporter conversion. The host null check comes first,
     * so a null host returns null even when credential is null; with a non-null host the
     * credential must be non-null. Both branches pass null in the argument after the fingerprint
     * bytes.
     */
    public static TransporterHostInfo toPluginType(TransporterHost transporterHost, Credential credential) {
        if (transporterHost == null) return null;
        // In the private-key branch the key string goes in as a char array together with the key
        // password. It has no null guard, so a private-key credential must carry a key here,
        // unlike the credential overload further down, which checks for it.
        if (credential.isPrivateKey()) {
            return new TransporterHostInfo(transporterHost.getName(), transporterHost.getHost(),
                transporterHost.getPort(), transporterHost.getDataPortRangeStart(), transporterHost.getDataPortRangeEnd(),
                transporterHost.getLoadFactor(), credential.getUsername(), credential.getPrivateKey().toCharArray(),
                credential.getKeyPassword(),
                DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                transporterHost.getRuntimeInfo().getKeyInBytes(),
                transporterHost.getRuntimeInfo().getFingerprintInBytes(), null, transporterHost.getIsProxyTransporter());
        } else {
            // In the password branch the username and password are passed in place of the key
            // material.
            return new TransporterHostInfo(transporterHost.getName(), transporterHost.getHost(), transporterHost.getPort(),
                transporterHost.getDataPortRangeStart(), transporterHost.getDataPortRangeEnd(), transporterHost.getLoadFactor(),
                credential.getUsername(), credential.getPassword(),
                DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                transporterHost.getRuntimeInfo().getKeyInBytes(),
                transporterHost.getRuntimeInfo().getFingerprintInBytes(), null, transporterHost.getIsProxyTransporter());
        }
    }

    /**
     * Combines the credential branches of the overload above with the optional proxy attachment of
     * toPluginTypeWithProxy. Each branch builds its own DTO and attaches the proxy before
     * returning.
     */
    public static TransporterHostInfo toPluginTypeWithProxy(TransporterHost transporterHost, Credential credential, TransporterHost proxyTransporterHost) {
        if (transporterHost == null) return null;
        if (credential.isPrivateKey()) {
            TransporterHostInfo transporterHostInfo = new TransporterHostInfo(transporterHost.getName(), transporterHost.getHost(),
                    transporterHost.getPort(), transporterHost.getDataPortRangeStart(), transporterHost.getDataPortRangeEnd(),
                    transporterHost.getLoadFactor(), credential.getUsername(), credential.getPrivateKey().toCharArray(),
                    credential.getKeyPassword(),
                    DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                    transporterHost.getRuntimeInfo().getKeyInBytes(),
                    transporterHost.getRuntimeInfo().getFingerprintInBytes(), null, transporterHost.getIsProxyTransporter());
            if (Objects.nonNull(proxyTransporterHost)) transporterHostInfo.setTransporterHostProxyInfo(
                    toTransporterHostProxyInfo(proxyTransporterHost));
            return transporterHostInfo;
        } else {
            TransporterHostInfo transporterHostInfo = new TransporterHostInfo(transporterHost.getName(), transporterHost.getHost(), transporterHost.getPort(),
                    transporterHost.getDataPortRangeStart(), transporterHost.getDataPortRangeEnd(), transporterHost.getLoadFactor(),
                    credential.getUsername(), credential.getPassword(),
                    DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                    transporterHost.getRuntimeInfo().getKeyInBytes(),
                    transporterHost.getRuntimeInfo().getFingerprintInBytes(), null, transporterHost.getIsProxyTransporter());
            if (Objects.nonNull(proxyTransporterHost)) transporterHostInfo.setTransporterHostProxyInfo(
                    toTransporterHostProxyInfo(proxyTransporterHost));
            return transporterHostInfo;
        }
    }

    /**
     * Returns the plain transporter DTO with its fingerprint cleared, so receivers still get the
     * key bytes but no fingerprint. The null check is repeated here because setFingerprint would
     * be called on the null that toPluginType returns for a null host.
     */
    public static TransporterHostInfo toPluginTypeNoFingerprint(TransporterHost transporterHost) {
        if (transporterHost == null) return null;
        final TransporterHostInfo pluginTransporter = toPluginType(transporterHost);
        pluginTransporter.setFingerprint(null);
        return pluginTransporter;
    }

    /**
     * Same as toPluginTypeNoFingerprint, but built through the proxy-aware conversion. Only the
     * main DTO's fingerprint is cleared by this method.
     */
    public static TransporterHostInfo toPluginTypeNoFingerprintWithProxy(TransporterHost transporterHost, TransporterHost proxyTransporterHost) {
        if (transporterHost == null) return null;
        final TransporterHostInfo pluginTransporter = toPluginTypeWithProxy(transporterHost, proxyTransporterHost);
        pluginTransporter.setFingerprint(null);
        return pluginTransporter;
    }

    /**
     * Most repository types map by name, but AMAZON_EBS and SAAS both collapse to LOCAL. For
     * example, an EBS-backed repository reaches the plugin as a LOCAL repository. A null type
     * fails in the switch.
     */
    public static RepositoryConstants.TYPE toPluginType(BackupRepository.TYPE type) {
        switch (type) {
            case LOCAL: return RepositoryConstants.TYPE.LOCAL;
            case SHARE: return RepositoryConstants.TYPE.SHARE;
            case NFS_SHARE: return RepositoryConstants.TYPE.NFS_SHARE;
            case AMAZON_S3: return RepositoryConstants.TYPE.AMAZON_S3;
            case AMAZON_EBS: return RepositoryConstants.TYPE.LOCAL;
            case WASABI: return RepositoryConstants.TYPE.WASABI;
            case AZURE_BLOB: return RepositoryConstants.TYPE.AZURE_BLOB;
            case BACKBLAZE: return RepositoryConstants.TYPE.BACKBLAZE;
            case S3_COMPATIBLE: return RepositoryConstants.TYPE.S3_COMPATIBLE;
            case DEDUPLICATION_APPLIANCE: return RepositoryConstants.TYPE.DEDUPLICATION_APPLIANCE;
            case SAAS: return RepositoryConstants.TYPE.LOCAL;
            default: throw new FeatureNotSupportedException("unknown repository type " + type);
        }
    }

    /**
     * Three data storage modes map one-to-one; any other value, including one added later, is
     * rejected.
     */
    public static RepositoryConstants.DATA_STORAGE_TYPE toPluginType(BackupRepository.DATA_STORAGE_TYPE dataStorageType) {
        switch (dataStorageType) {
            case FOREVER_INCREMENTAL: return RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL;
            case INCREMENTAL_WITH_FULL_BACKUPS: return RepositoryConstants.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS;
            case SAAS_REPOSITORY: return RepositoryConstants.DATA_STORAGE_TYPE.SAAS_REPOSITORY;
            default: throw new FeatureNotSupportedException("unknown data storage type " + dataStorageType);
        }
    }

    /**
     * Unlike the repository-type and data-storage-type mappings, a null device type is passed
     * through as null, so repositories without a device type convert without error.
     */
    public static RepositoryConstants.DEVICE_TYPE toPluginType(BackupRepository.DEVICE_TYPE deviceType) {
        if (deviceType == null) return null;
        switch (deviceType) {
            case DELL_EMC: return RepositoryConstants.DEVICE_TYPE.DELL_EMC;
            case HPE: return RepositoryConstants.DEVICE_TYPE.HPE;
            case NEC_HYDRASTOR: return RepositoryConstants.DEVICE_TYPE.NEC_HYDRASTOR;
            default: throw new FeatureNotSupportedException("unknown device type " + deviceType);
        }
    }

    /**
     * Reverse direction: turns a plugin-side type back into the server's HasTypeId by casting it
     * to the chosen hypervisor's Constants.TYPE and calling that hypervisor's helper. If hvType
     * and the actual type do not match, the cast throws ClassCastException. A null type returns
     * null before hvType is looked at. NAS has no case here and is rejected.
     */
    public static HasTypeId fromPluginType(CommonConstants.HvType hvType, PluginConstants.PluginType type) {
        if (type == null) return null;
        HasTypeId result;
        switch (hvType) {
            case VMWARE: result = VmwarePluginDtoHelperService.toVmwareType((Constants.TYPE) type); break;
            case AWS: result = AwsPluginDtoHelperService.toAwsType((com.company.product.api.plugin.plugins.aws.common.Constants.TYPE) type); break;
            case HYPERV: result = HypervPluginDtoHelperService.toHypervType((com.company.product.api.plugin.plugins.hyperv.common.Constants.TYPE) type); break;
            // NONE is handled locally by toCommonType instead of by a hypervisor helper; like
            // OFFICE365 below, its cast goes through Object first.
            case NONE: result = toCommonType((PluginConstants.TYPE) (Object) type); break;
            case PHYSICAL: result = PhysicalPluginDtoHelperService.toPhysicalType((com.company.product.api.plugin.plugins.physical.common.Constants.TYPE) type); break;
            case NUTANIX: result = NutanixPluginDtoHelperService.toNutanixType((com.company.product.api.plugin.plugins.nutanix.common.Constants.TYPE) type); break;
            case OFFICE365: result = Office365PluginDtoHelperService.toOffice365Type((com.company.product.api.plugin.plugins.office365.common.Constants.TYPE) (Object) type); break;
            case VCLOUD: result = VcloudPluginDtoHelperService.toVcloudType((com.company.product.api.plugin.plugins.vcloud.common.Constants.TYPE) type); break;
            default: throw new FeatureNotSupportedException("unknown type " + type);
        }
        return result;
    }

    /**
     * The only common type with a mapping is PENDING_TRANSPORTER_REQUEST; every other value
     * throws.
     */
    public static HasTypeId toCommonType(PluginConstants.TYPE type) {
        switch (type) {
            case PENDING_TRANSPORTER_REQUEST: return ResourceConstants.TYPE.PENDING_TRANSPORTER_REQUEST;
            default: throw new FeatureNotSupportedException("unknown type " + type);
        }
    }

    /**
     * Forward counterpart of fromPluginType for hypervisor-specific types. It has no case for NONE
     * or NAS, so those throw here even though fromPluginType accepts NONE. A null type returns
     * null before hvType is checked, so even a null hvType is accepted in that case.
     */
    public static PluginConstants.PluginType toPluginType(CommonConstants.HvType hvType, HasTypeId type) {
        if (type == null) return null;
        PluginConstants.PluginType result;
        switch (hvType) {
            case VMWARE: result = VmwarePluginDtoHelperService.toPluginType((VmwareConstants.TYPE) type); break;
            case AWS: result = AwsPluginDtoHelperService.toPluginType((AwsConstants.TYPE) type); break;
            case HYPERV: result = HypervPluginDtoHelperService.toPluginType((HypervConstants.TYPE) type); break;
            case PHYSICAL: result = PhysicalPluginDtoHelperService.toPluginType((PhysicalConstants.TYPE) type); break;
            case NUTANIX: result = NutanixPluginDtoHelperService.toPluginType((NutanixConstants.TYPE) type); break;
            case OFFICE365: result = Office365PluginDtoHelperService.toPluginType((Office365Constants.TYPE) type); break;
            case VCLOUD: result = VcloudPluginDtoHelperService.toPluginType((VcloudConstants.TYPE) type); break;
            default: throw new FeatureNotSupportedException("unknown type " + type);
        }
        return result;
    }

    /**
     * Builds the plugin view of a repository from either its desired values or its current values.
     * The flag picks the type, path, username, password, mount options, device type, transporter
     * host, file-system sync flag, tenant id and name. Data storage type, compression,
     * deduplication, encryption, encryption password and pinned key are read from the same getters
     * in both branches.
     */
    public static PluginBackupRepository toPluginType(BackupRepository br, boolean useDesiredValues) {
        // Computed before the DTO is built and from the same side as the rest, so the elevated
        // flag always matches the transporter host that is sent.
        boolean runUnderElevatedPrivileges = canRunUnderElevatedPrivileges(br, useDesiredValues);
        PluginBackupRepository pbr;
        if (useDesiredValues) {
            // getHostInfo has no null check, so the desired transporter host must be set when
            // desired values are used.
            pbr = new PluginBackupRepository(br.getUuid(), toPluginType(br.getDataStorageType()), toPluginType(br.getTypeDesired()),
                    br.getPathDesired(), br.getNameDesired(), br.getUsernameDesired(), br.getPasswordDesired(), br.getAdvancedMountOptionsDesired(),
                    toPluginType(br.getDeviceTypeDesired()), getHostInfo(br.getTransporterHostDesired()),
                    DtoHelperService.convertTo(RepositoryConstants.COMPRESSION.class, br.getCompression()), br.getDeduplication(),
                    br.getEncryption(), br.getEncryptionPassword(), br.getEnforceExplicitFileSystemSyncDesired(), runUnderElevatedPrivileges,
                    br.getMsTenantIdDesired() != null ? br.getMsTenantIdDesired() : null);
            // The constructor gets getNameDesired in both branches, and this call then sets the
            // name from the selected side.
            pbr.setName(br.getNameDesired());
            pbr.setPinnedKey(br.getPinnedKey());
        } else {
            // Current-value branch. Note that its constructor call still passes getNameDesired;
            // the setName call below sets the current name.
            pbr = new PluginBackupRepository(br.getUuid(), toPluginType(br.getDataStorageType()), toPluginType(br.getType()),
                    br.getPath(), br.getNameDesired(), br.getUsername(), br.getPassword(), br.getAdvancedMountOptions(),
                    toPluginType(br.getDeviceType()), getHostInfo(br.getTransporterHost()),
                    DtoHelperService.convertTo(RepositoryConstants.COMPRESSION.class, br.getCompression()), br.getDeduplication(),
                    br.getEncryption(), br.getEncryptionPassword(), br.getEnforceExplicitFileSystemSync(), runUnderElevatedPrivileges,
                    br.getMsTenantId() != null ? br.getMsTenantId() : null);
            pbr.setName(br.getName());
            pbr.setPinnedKey(br.getPinnedKey());
        }
        return pbr;
    }

    /**
     * Elevated privileges apply only to incremental-with-full-backup repositories on a FreeBSD transporter.
     * For all other repositories the elevated privileges flag is treated as false.
     */
    private static boolean canRunUnderElevatedPrivileges(BackupRepository br, boolean useDesiredValues) {
        // Host and flag are taken from the same side so the check describes the configuration that
        // will be sent.
        TransporterHost transporterHost = useDesiredValues ? br.getTransporterHostDesired() : br.getTransporterHost();
        boolean runUnderElevatedPrivileges = useDesiredValues ? br.getRunUnderElevatedPrivilegesDesired() : br.getRunUnderElevatedPrivileges();
        // Evaluated left to right with short-circuiting: when the flag is false the host is never
        // touched, so a null host is fine in that case. For example, the flag set on a FreeBSD
        // host with a forever-incremental repository still yields false.
        return runUnderElevatedPrivileges &&
                transporterHost.getRuntimeInfo().isFreeBsd() &&
                br.isIncrementalWithFullBackup();
    }

    /**
     * Only BackupRepository storage can be converted. A tape cartridge, any other storage, and
     * null (which fails instanceof) all throw the same exception.
     */
    public static PluginBackupDataStorage toPluginType(BackupObjectStorage boStorage, boolean useDesiredValues) {
        if (boStorage instanceof BackupRepository) {
            return toPluginType((BackupRepository) boStorage, useDesiredValues);
        } else if (boStorage instanceof TapeCartridge) {
            throw new FeatureNotSupportedException("backup object storage unsupported");
        } else {
            throw new FeatureNotSupportedException("backup object storage unsupported");
        }
    }

    /**
     * Same fields as the single-argument transporter conversion, plus the Java-transporter support
     * flag taken from the host's SaaS repository support in its runtime info. The setter's result
     * is returned directly as the TransporterHostInfo.
     */
    private static TransporterHostInfo getHostInfo(TransporterHost transporterHost) {
        return new TransporterHostInfo(
                transporterHost.getName(),
                transporterHost.getHost(),
                transporterHost.getPort(),
                transporterHost.getDataPortRangeStart(),
                transporterHost.getDataPortRangeEnd(),
                transporterHost.getLoadFactor(),
                DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                transporterHost.getRuntimeInfo().getKeyInBytes(),
                transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                transporterHost.getIsProxyTransporter()
        ).setSupportJavaTransporter(transporterHost.getRuntimeInfo().isSaaSRepositorySupport());
    }

    // uses a placeholder "localhost" address list
    public static com.company.product.api.plugin.misc.Credential toPluginType(Credential credential) {
        // The full overload returns null when the address list is null or empty, so a one-element
        // list is supplied to get a credential DTO back. The finally block empties the list after
        // that call has returned.
        List<String> dummyAddresses = new ArrayList<>(1);
        dummyAddresses.add("localhost");
        try {
            return toPluginType(credential, dummyAddresses, null);
        } finally {
            dummyAddresses.clear();
        }
    }

    /**
     * Same placeholder address list as the single-argument form, but the certificate bytes and
     * password are passed through.
     */
    public static com.company.product.api.plugin.misc.Credential toPluginType(Credential credential, Certificate certificate) {
        List<String> dummyAddresses = new ArrayList<>(1);
        dummyAddresses.add("localhost");
        try {
            return toPluginType(credential, dummyAddresses, certificate);
        } finally {
            dummyAddresses.clear();
        }
    }

    /**
     * The caller supplies the real addresses; no certificate is attached.
     */
    public static com.company.product.api.plugin.misc.Credential toPluginType(Credential credential, List<String> addressList) {
        return toPluginType(credential, addressList, null);
    }

    /**
     * Returns null when the credential is null or there are no addresses. The certificate bytes
     * and password are both null when no certificate is given.
     */
    public static com.company.product.api.plugin.misc.Credential toPluginType(Credential credential, List<String> addressList, Certificate certificate) {
        if (credential == null || addressList == null || addressList.isEmpty()) return null;
        byte[] cert = certificate != null ? certificate.getCertificate() : null;
        String certPassword = certificate != null ? certificate.getPassword() : null;
        com.company.product.api.plugin.misc.Credential dto;
        // Password credentials pass the password; private-key credentials pass the key as a char
        // array (null if no key is stored) together with its key password. Any other credential
        // type throws.
        switch (credential.getType()) {
            case PASSWORD: dto = new com.company.product.api.plugin.misc.Credential(
                    addressList, credential.getUsername(), credential.getPassword(), cert, certPassword); break;
            case PRIVATE_KEY: dto = new com.company.product.api.plugin.misc.Credential(
                    addressList, credential.getUsername(), credential.getPrivateKey() == null ? null : credential.getPrivateKey().toCharArray(),
                    credential.getKeyPassword(), cert, certPassword); break;
            default: throw new FeatureNotSupportedException("unknown credentials type " + credential.getType());
        }
        return dto;
    }

    /**
     * Describes a standalone drive as a backup location. The transporter comes from the drive's
     * assigned transporter, which must be non-null and have runtime info. Compression and block
     * size come from the drive's settings.
     */
    public static PluginTapeBackupLocation toPluginType(TapeDrive tapeDrive, TapeCartridge cartridge) {
        TransporterHost th = tapeDrive.getAssignedTransporter();
        TransporterHostInfo transporterHostInfo = new TransporterHostInfo(
            th.getName(), th.getHost(), th.getPort(),
            th.getDataPortRangeStart(), th.getDataPortRangeEnd(),
            th.getLoadFactor(),
            DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, th.getLoggingLevel()),
            th.getRuntimeInfo().getKeyInBytes(),
            th.getRuntimeInfo().getFingerprintInBytes(),
            th.getIsProxyTransporter()
        );
        // The cartridge identifier carries the current and previous UUID along with barcode and
        // label, so the plugin can recognise a cartridge whose UUID has changed.
        PluginTapeCartridgeIdentifier cartridgeIdentifier = new PluginTapeCartridgeIdentifier()
            .setUuid(cartridge.getUuid())
            .setPreviousUuid(cartridge.getPreviousUuid())
            .setBarcode(cartridge.getBarcode())
            .setLabel(cartridge.getLabel());
        TapeConstants.TAPE_CARTRIDGE_COMPRESSION cartridgeCompression = DtoHelperService.convertTo(TapeConstants.TAPE_CARTRIDGE_COMPRESSION.class, tapeDrive.getTapeCompression());
        PluginTapeDriveIdentifier driveIdentifier = new PluginTapeDriveIdentifier(tapeDrive.getUuid(), tapeDrive.getPath());
        PluginTapeBackupLocation location = new PluginTapeStandaloneDriveBackupLocation(driveIdentifier, cartridgeIdentifier, cartridgeCompression,
            tapeDrive.getBlockSize(),
            transporterHostInfo);
        return location;
    }

    /**
     * Library counterpart of the standalone-drive conversion. Here the transporter, compression
     * and block size come from the library, not from the drive. The drive identifier also carries
     * the drive's index, and the library identifier carries the supplied drive paths.
     */
    public static PluginTapeBackupLocation toPluginType(TapeLibrary tapeLibrary, TapeLibraryDrive tapeLibraryDrive, List<String> drivePaths, TapeCartridge cartridge) {
        TransporterHost th = tapeLibrary.getAssignedTransporter();
        TransporterHostInfo transporterHostInfo = new TransporterHostInfo(
            th.getName(), th.getHost(), th.getPort(),
            th.getDataPortRangeStart(), th.getDataPortRangeEnd(),
            th.getLoadFactor(),
            DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, th.getLoggingLevel()),
            th.getRuntimeInfo().getKeyInBytes(),
            th.getRuntimeInfo().getFingerprintInBytes(),
            th.getIsProxyTransporter()
        );
        PluginTapeCartridgeIdentifier cartridgeIdentifier = new PluginTapeCartridgeIdentifier()
            .setUuid(cartridge.getUuid())
            .setPreviousUuid(cartridge.getPreviousUuid())
            .setBarcode(cartridge.getBarcode())
            .setLabel(cartridge.getLabel());
        PluginTapeLibraryIdentifier libraryIdentifier = new PluginTapeLibraryIdentifier(tapeLibrary.getUuid(), tapeLibrary.getPath(), drivePaths);
        TapeConstants.TAPE_CARTRIDGE_COMPRESSION cartridgeCompression = DtoHelperService.convertTo(TapeConstants.TAPE_CARTRIDGE_COMPRESSION.class, tapeLibrary.getTapeCompression());
        PluginTapeDriveIdentifier driveIdentifier = new PluginTapeDriveIdentifier(tapeLibraryDrive.getUuid(), tapeLibraryDrive.getPath(), tapeLibraryDrive.getIndex());
        PluginTapeBackupLocation location = new PluginTapeLibraryBackupLocation(libraryIdentifier, driveIdentifier, cartridgeIdentifier, cartridgeCompression,
            tapeLibrary.getBlockSize(),
            transporterHostInfo);
        return location;
    }

    /**
     * Maps the server job type to the plugin's smaller set. All three replication kinds become
     * REPLICATION, RECOVERY_VMS becomes RECOVERY_BACKUP, and REPLICA_FAILOVER becomes RECOVERY_VM.
     * The target storage type matters only for recovery from tape.
     */
    public static PluginConstants.JOB_TYPE toPluginType(Job.TYPE jobType, Job.TARGET_STORAGE_TYPE targetStorageType) {
        PluginConstants.JOB_TYPE pluginJobType;
        switch (jobType) {
            case REPLICATION:
            case REPLICA_FAILBACK:
            case REAL_TIME_REPLICATION:
                pluginJobType = PluginConstants.JOB_TYPE.REPLICATION;
                break;
            case BACKUP:
                pluginJobType = PluginConstants.JOB_TYPE.BACKUP;
                break;
            case RECOVERY_VMS:
                pluginJobType = PluginConstants.JOB_TYPE.RECOVERY_BACKUP;
                break;
            case REPLICA_FAILOVER:
                pluginJobType = PluginConstants.JOB_TYPE.RECOVERY_VM;
                break;
            case BACKUP_COPY:
                pluginJobType = PluginConstants.JOB_TYPE.BACKUP_COPY;
                break;
            case RECOVERY_VMS_FROM_TAPE:
                // A restore from tape to DISK is treated as a backup copy; any other target, null
                // included, is a plain recovery. For example, (RECOVERY_VMS_FROM_TAPE, DISK) gives
                // BACKUP_COPY.
                if (Job.TARGET_STORAGE_TYPE.DISK == targetStorageType) {
                    pluginJobType = PluginConstants.JOB_TYPE.BACKUP_COPY;
                } else {
                    pluginJobType = PluginConstants.JOB_TYPE.RECOVERY_BACKUP;
                }
                break;
            case FLASH_BOOT:
                pluginJobType = PluginConstants.JOB_TYPE.FLASH_BOOT;
                break;
            // Any job type not listed above, including a null one caught by the switch itself, is
            // rejected.
            default:
                throw new FeatureNotSupportedException("Unsupported job type: " + jobType);
        }
        return pluginJobType;
    }

    /**
     * Builds a NAS probe request. The transporter goes through the credential-free conversion, so
     * a null host gives null transporter info. The discovery item's connection type must be
     * non-null, because equals is called on it.
     */
    public static CollectNasInfoRequest toPluginType(TransporterHost th, NasDiscoveryItem di) {
        return new CollectNasInfoRequest()
            .setTransporterHostInfo(toPluginType(th))
            .setHostName(di.getName())
            .setConnectionType(di.getConnectionType().equals(NasDiscoveryItem.CONNECTION_TYPE.CIFS) ? CollectNasInfoRequest.CONNECTION_TYPE.CIFS : CollectNasInfoRequest.CONNECTION_TYPE.NFS)
            .setPath(di.getPath())
            .setUsername(di.getUsername())
            .setPassword(di.getPassword())
            .setAdvancedMountOptions(di.getAdvancedMountOptions());
    }

    /**
     * A proxy needs only its host, port, key bytes and fingerprint bytes; name, port range and
     * logging level are left out. A null proxy gives null.
     */
    public static TransporterHostProxyInfo toTransporterHostProxyInfo(TransporterHost proxyTransporter) {
        TransporterHostProxyInfo transporterHostProxyInfo = Objects.isNull(proxyTransporter) ? null : new TransporterHostProxyInfo(proxyTransporter.getHost(),
                proxyTransporter.getPort(),
                proxyTransporter.getRuntimeInfo().getKeyInBytes(),
                proxyTransporter.getRuntimeInfo().getFingerprintInBytes());
        return transporterHostProxyInfo;
    }
}
