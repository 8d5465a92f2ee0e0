/*
 * Holds one transporter as a flat, chainable Lombok bean passed between server and web interface,
 * with nested enums for its kind, logging mode, activity, pending change and certificate decision.
 * The fields fall into groups: identity and connection settings; what the transporter reported
 * about itself; alert, lock and load figures; and one deployment info object per hypervisor
 * family.
 */
package com.company.product.api.services.transporter.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.aws.transporter.dto.AwsDeploymentInfoDto;
import com.company.product.api.hypervisors.hyperv.transporter.dto.HypervDeploymentInfoDto;
import com.company.product.api.hypervisors.nutanix.transporter.dto.NutanixDeploymentInfoDto;
import com.company.product.api.hypervisors.oraclerman.transporter.dto.OracleRmanDeploymentInfoDto;
import com.company.product.api.hypervisors.physical.transporter.dto.PhysicalDeploymentInfoDto;
import com.company.product.api.hypervisors.vmware.transporter.dto.VmwareDeploymentInfoDto;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * A transporter as the web interface shows and edits it: its address and ports, its state, what
 * it supports, its locks and load, and the deployment info of its type.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TransporterHostDto {

    public enum TYPE {
        GENERIC,
        AWS,
        UNIVERSAL,
        VMWARE,
        PHYSICAL,
        NUTANIX,
        VMAGENT
    }

    public enum LOGGING_LEVEL {
        AUTO,
        DEBUG
    }

    /**
     * Current activity held in status; NONE means neither updating nor refreshing.
     * TransporterHostShortDto reuses this enum.
     */
    public enum STATUS {
        NONE,
        UPDATING,
        REFRESHING
    }

    /**
     * Pending change held in changeStatus; NONE means no create, change or deploy is waiting.
     */
    public enum CHANGE_STATUS {
        NONE,
        CREATE_PENDING,
        CHANGE_PENDING,
        DEPLOY_PENDING
    }

    public enum CERTIFICATE_STATUS {
        REJECTED,
        ACCEPTED
    }

    /**
     * Boxed types such as Long, Integer and Boolean let a field stay null when unset, while
     * primitive flags such as outOfDate default to false.
     */
    private Long id;
    private String vid;
    private String masterTenantVid;
    private String name;
    private TYPE type;
    private LOGGING_LEVEL loggingLevel;
    private DateTime disableDebugLoggingDate;
    private boolean expiredDebugLoggingDate;
    private Boolean local;
    private String host;
    private Integer port;
    /**
     * The two ends of the data port range are independent fields, and this class neither orders
     * them nor bounds them.
     */
    private Integer dataPortRangeStart;
    private Integer dataPortRangeEnd;
    /**
     * Two separate load values; nothing in this class adds them together or compares them with
     * currentTotalLoad.
     */
    private Integer loadFactor;
    private Integer additionalLoadFactor;
    private String description;
    private Boolean preventModification;
    private ApiConstants.STATE state;
    private STATUS status;
    private CHANGE_STATUS changeStatus;
    private boolean outOfDate;
    private boolean wasEdited;
    private boolean wasDiscoveredOnce;
    private boolean wasDeployed;
    private Boolean wasAutoPoweredOff;
    private Integer progress;
    private boolean proxyTransporter;
    private String transporterPoolName;
    private Long transporterPoolId;
    private Boolean allowVmwarevSphereCapability;
    private Boolean allowRepositoryManagementCapability;
    private String vmVid;
    private String credentialVid;

    /**
     * From here to changeCertificate come the reported version, the certificate fingerprint and
     * its validity window from notBefore to notAfter, the operating system, and one primitive flag
     * per supported feature.
     */
    private String version;
    private String fingerprint;
    private CERTIFICATE_STATUS certificate;
    private DateTime notBefore;
    private DateTime notAfter;
    private String os;
    private boolean vmwarevSphereSupport;
    private boolean msHypervSupport;
    private boolean nutanixSupport;
    private boolean awsEc2Support;
    private boolean repositoryManagementSupport;
    private boolean cifsShareSupport;
    private boolean nfsShareSupport;
    private boolean awsS3Support;
    private boolean hpeStoreOnceCatalystSupport;
    private boolean repositoryEncryptionSupport;
    private boolean windowsGuestsRecoverySupport;
    private boolean linuxGuestsRecoverySupport;
    private boolean flashVmBootSupport;
    private boolean saaSRepositorySupport;
    private boolean olrSupport;
    private boolean azureBlobSupport;
    private boolean directConnectSupport;
    private boolean freeBsd;
    private boolean executeCommandSupport;
    private String preSharedKey;
    private String masterPassword;
    private boolean changeCertificate;

    private Long alertErrorCode;
    private String alertTitle;
    private String alertDescription;
    private boolean lockedShared;
    private boolean lockedExclusive;
    /**
     * Reasons behind the lock, kept next to the lockedShared and lockedExclusive flags; as a
     * collection it may hold several reasons, or be null.
     */
    private Collection<ApiConstants.LOCK_REASON> lockReasons;
    private boolean hasAssignedBackupRepositories;
    private boolean hasAssignedDiscoveryItems;
    private boolean hasAssignedNasDiscoveryItems;
    private Integer tenantCount;
    private Boolean isMaxRepository;
    private Integer currentTotalLoad;

    /**
     * One deployment info object per hypervisor family; each stays null until set, and this class
     * does not limit how many are set at once.
     */
    private VmwareDeploymentInfoDto vmwareDeploymentInfo;
    private HypervDeploymentInfoDto hypervDeploymentInfo;
    private AwsDeploymentInfoDto awsDeploymentInfo;
    private PhysicalDeploymentInfoDto physicalDeploymentInfo;
    private NutanixDeploymentInfoDto nutanixDeploymentInfo;
    private OracleRmanDeploymentInfoDto oracleRmanDeploymentInfo;
}
