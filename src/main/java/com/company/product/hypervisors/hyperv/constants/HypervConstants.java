/*
 * Holds the fixed values the Hyper-V integration shares: table names, type-name sets, disk subtype
 * strings, screenshot sizes, identity attribute counts, and the names and paths of WinRM
 * configuration scripts. The nested TYPE enum provides the names that fill the single-element sets
 * when the class loads. HYPERV_HOST_ATTR gives each host attribute two weights: one read through
 * getWeight, the other through getWeightIfHwUuidIsNotAvailable.
 */
package com.company.product.hypervisors.hyperv.constants;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

public class HypervConstants {

    /**
     * Taken from the same HvType constant as HV_TYPE, so the string and the enum cannot drift
     * apart.
     */
    public static final String HV_TYPE_STR = CommonConstants.HvType.HYPERV.getValue();
    public static final CommonConstants.HvType HV_TYPE = CommonConstants.HvType.HYPERV;

    /**
     * Every table name shares the hyperv_ prefix, which keeps these tables apart from those of
     * other hypervisor types.
     */
    public static final String TABLE_DISCOVERY_ITEM = "hyperv_DiscoveryItems";
    public static final String TABLE_DISCOVERY_ITEM_STATE = "hyperv_DiscoveryItemsStateInfo";
    public static final String TABLE_CLUSTER = "hyperv_Clusters";
    public static final String TABLE_HOST = "hyperv_Hosts";
    public static final String TABLE_PATH = "hyperv_Paths";
    public static final String TABLE_VM = "hyperv_VirtualMachines";
    public static final String TABLE_VM_ORIGINAL_INFO = "hyperv_VmOriginalInfo";
    public static final String TABLE_VDISK = "hyperv_VirtualDisks";
    public static final String TABLE_VNIC = "hyperv_VirtualNics";
    public static final String TABLE_NETWORK = "hyperv_Networks";
    public static final String TABLE_RNODES_DEPLOYMENT_INFO = "hyperv_RemoteNodesDeploymentInfo";
    public static final String TABLE_RNODES_DEPLOYMENT_INFO_HOSTS = "hyperv_RemoteNodesDeploymentInfoHosts";
    public static final String TABLE_IP_ADDRESS = "hyperv_IpAddress";

    /**
     * Each set has exactly one element, the enum constant's name from getTypeName; for example,
     * VMS contains "HYPERV_VM".
     */
    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(TYPE.HYPERV_DISCOVERY_ITEM.getTypeName());
    public static final Set<String> VMS = CollectionUtils.set(TYPE.HYPERV_VM.getTypeName());
    public static final Set<String> NICS = CollectionUtils.set(TYPE.HYPERV_NIC.getTypeName());
    public static final Set<String> DISKS = CollectionUtils.set(TYPE.HYPERV_DISK.getTypeName());
    public static final Set<String> STORAGES = CollectionUtils.set(TYPE.HYPERV_PATH.getTypeName());
    public static final Set<String> NETWORKS = CollectionUtils.set(TYPE.HYPERV_NETWORK.getTypeName());

    public static final String LOGICAL_DISK_DVD_ROM_SUBTYPE = "Microsoft:Hyper-V:Virtual CD/DVD Disk";
    public static final String HARD_DISK_PHYSICAL_SUBTYPE = "Microsoft:Hyper-V:Physical Disk Drive";

    /**
     * Both size pairs have a 4:3 ratio: 800x600 and 192x144.
     */
    public static final int SAFE_SCREENSHOT_WIDTH_2016 = 800;
    public static final int SAFE_SCREENSHOT_HEIGHT_2016 = 600;

    public static final int SAFE_SCREENSHOT_WIDTH_2012 = 192;
    public static final int SAFE_SCREENSHOT_HEIGHT_2012 = 144;

    public static final int VM_IDENTITY_TOTAL_ATTRS = 8;
    public static final int VM_IDENTITY_MIN_ATTRS = 3;

    public static final int HYPERV_HOST_IDENTITY_MIN_ATTRS = 4;
    public static final int HYPERV_HOST_IDENTITY_MAX_ATTRS = 5;

    /**
     * The Java literal evaluates to \\{0}\C$, a UNC path to the C$ share with {0} still to be
     * filled in.
     */
    public static final String ROOT_NETWORK_SHARE_PATH_TEMPLATE = "\\\\{0}\\C$";
    public static final String SMB_ROOT_FOLDER_TEMPLATE = "smb://{0}/C$/";

    public static final String SMB_CONFIG_BASE_FOLDER_TEMPLATE = "smb://{0}/C$/vendor_hyperv/";
    public static final String CONFIG_BASE_FOLDER = "c:\\vendor_hyperv\\";

    public static final String WINRM_CONFIG_FILE_NAME_HTTPS_BAT = "winrmconfig_https.bat";
    public static final String WINRM_CONFIG_FILE_NAME_HTTPS_SKIP_LISTENER_BAT = "winrmconfig_https_skipHttpsListenerConfig.bat";
    public static final String WINRM_CONFIG_FILE_NAME_HTTP_BAT = "winrmconfig_http.bat";
    public static final String WINRM_CONFIG_FILE_NAME_HTTPS_CERT_LIB = "New-SelfSignedCertificateEx.ps1";
    public static final String WINRM_CONFIG_FILE_NAME_HTTPS_PS1 = "winrmconfig_https.ps1";
    public static final String WINRM_CONFIG_FILE_NAME_HTTP_PS1 = "winrmconfig_http.ps1";

    /**
     * Joined at compile time, this gives, for example, c:\vendor_hyperv\winrmconfig_https.bat.
     */
    public static final String WINRM_CONFIG_HTTPS_PATH = CONFIG_BASE_FOLDER + WINRM_CONFIG_FILE_NAME_HTTPS_BAT;
    public static final String WINRM_CONFIG_HTTPS_SKIP_LISTENER_PATH = CONFIG_BASE_FOLDER + WINRM_CONFIG_FILE_NAME_HTTPS_SKIP_LISTENER_BAT;
    public static final String WINRM_CONFIG_HTTP_PATH = CONFIG_BASE_FOLDER + WINRM_CONFIG_FILE_NAME_HTTP_BAT;

    public static final int WINRM_HTTPS_CONFIG_SCRIPT_NOT_SUPPORTED_OS = 5;
    public static final int WINRM_HTTP_CONFIG_SCRIPT_NOT_SUPPORTED_OS = 1;

    public static final String CONFIG_RESOURCE_BASE_FOLDER = "hyperv/";

    /**
     * Lists all six script file names: the three .bat files that have full paths above, their two
     * .ps1 counterparts and the certificate helper script.
     */
    public static final String[] WINRM_CONFIG_SCRIPTS = new String[] {
            WINRM_CONFIG_FILE_NAME_HTTP_BAT,
            WINRM_CONFIG_FILE_NAME_HTTPS_BAT,
            WINRM_CONFIG_FILE_NAME_HTTPS_SKIP_LISTENER_BAT,
            WINRM_CONFIG_FILE_NAME_HTTP_PS1,
            WINRM_CONFIG_FILE_NAME_HTTPS_PS1,
            WINRM_CONFIG_FILE_NAME_HTTPS_CERT_LIB
    };

    public static final int DEFAULT_WINRM_HTTPS_PORT = 5986;

    public static final int VERSION_RCT_SUPPORTED_AFTER = 50;

    public static final int TIMEOUT_LOCK_VM_REFRESH_INTERVAL = 5 * 1000; //5 sec

    /**
     * Each constant is built with its own name as its value, so toString, getValue and getTypeName
     * all return the same text.
     */
    public enum TYPE implements HasTypeId {
        HYPERV_DISCOVERY_ITEM("HYPERV_DISCOVERY_ITEM"),
        HYPERV_CLUSTER("HYPERV_CLUSTER"),
        HYPERV_VM("HYPERV_VM"),
        HYPERV_HOST("HYPERV_HOST"),
        HYPERV_PATH("HYPERV_PATH"),
        HYPERV_DISK("HYPERV_DISK"),
        HYPERV_NIC("HYPERV_NIC"),
        HYPERV_SNAPSHOT("HYPERV_SNAPSHOT"),
        HYPERV_NETWORK("HYPERV_NETWORK"),
        HYPERV_REFERENCE_POINT("HYPERV_REFERENCE_POINT"),
        HYPERV_BACKUP_OBJECT_PHY("HYPERV_BACKUP_OBJECT_PHY");

        String value;

        TYPE(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        @Override
        public String getValue() {
            return value;
        }

        /**
         * This overloads equals rather than overriding Object.equals, so the compiler picks it
         * only when the argument's static type is String. A null argument returns false.
         */
        public boolean equals(String val) {
            return value.equals(val);
        }

        /**
         * Scans the constants in declaration order and returns the first whose value matches.
         * Unknown or null input falls through to null, so callers must check the result.
         */
        public static TYPE getByValue(String t) {
            for (TYPE val : TYPE.values()) {
                if (val.getValue().equals(t)) {
                    return val;
                }
            }
            return null;
        }

        @Override
        public Long getTypeUuid() {
            return (long) value.hashCode();
        }

        @Override
        public String getTypeName() {
            return name();
        }
    }

    /**
     * Summed over all four attributes, weight gives 5 (2+1+1+1). The alternative weights of the
     * three attributes other than HW_UUID also sum to 5 (1+3+1), because HOSTNAME rises from 1 to
     * 3.
     */
    public enum HYPERV_HOST_ATTR {
        HW_UUID(2, 2), SERVICE_TAG(1, 1), HOSTNAME(1, 3), VERSION(1, 1);

        private int weight;
        private int weightIfHwUuidIsNotAvailable;

        HYPERV_HOST_ATTR(int weight, int weightIfHwUuidIsNotAvailable) {
            this.weight = weight;
            this.weightIfHwUuidIsNotAvailable = weightIfHwUuidIsNotAvailable;
        }

        public int getWeightIfHwUuidIsNotAvailable() {
            return weightIfHwUuidIsNotAvailable;
        }

        public int getWeight() {
            return weight;
        }
    }
}
