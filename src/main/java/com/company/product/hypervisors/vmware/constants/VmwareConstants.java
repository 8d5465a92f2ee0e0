/*
 * Gathers the static values shared by the hypervisor integration: supported and deprecated version
 * bounds, session timings, managed-object type names, table names, identity-matching thresholds,
 * guest script paths and monitoring limits. The TYPE enum maps its type strings to model classes
 * in both directions. getByClass goes from an instance to a type, and getClassByType goes from a
 * type to a class. TYPE also implements HasTypeId with an id derived from a hash. The string sets
 * declared after TYPE are built from getTypeName, so they hold enum constant names. Every member
 * is static, and the private constructor blocks creating an instance.
 */
package com.company.product.hypervisors.vmware.constants;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualNic;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Map;
import java.util.Set;

public final class VmwareConstants {

  public static final CommonConstants.HvType HV_TYPE = CommonConstants.HvType.VMWARE;

  /**
   * Built through CollectionUtils.ar into a String array of two lower-case entries.
   */
  public static final String[] VC_FINGERPRINTS = CollectionUtils.ar(
    "vcenter",
    "virtualcenter"
  );
  /**
   * The deprecated range runs from these minimums to the maximums two lines below; ESX starts at
   * 4.1 and ESXi at 5.0, and both end at 5.1. Versions are kept as strings, so any ordering
   * depends on how callers compare them.
   */
  public static final String MINIMUM_DEPRECATED_ESX_VERSION = "4.1";
  public static final String MINIMUM_DEPRECATED_ESXI_VERSION = "5.0";
  public static final String MAXIMUM_DEPRECATED_ESX_VERSION = "5.1";
  public static final String MAXIMUM_DEPRECATED_ESXI_VERSION = "5.1";
  /**
   * The supported range starts at 5.5 for both ESX and ESXi, above the 5.1 deprecated ceiling. It
   * tops out at 8.0.2, and the API-level maximum carries a fourth component, 8.0.2.0.
   */
  public static final String MINIMUM_ESX_VERSION = "5.5";
  public static final String MINIMUM_ESXI_VERSION = "5.5";
  public static final String MAXIMUM_ESX_VERSION = "8.0.2";
  public static final String MAXIMUM_ESX_API_VERSION = "8.0.2.0";
  public static final String MINIMUM_ESXI_VERSION_SUPPORT_TAGS = "6.0";
  public static final String MINIMUM_ESXI_VERSION_SUPPORT_FT = "6.0";
  public static final String MINIMUM_ESX_VERSION_FOR_VM_SUPPORT = "4.1";
  public static final String MAXIMUM_ESX_API_VERSION_FOR_VM_SUPPORT = "8.0.2.0";
  /**
   * As a worked number, VI_SESSION_TTL of 300000 ms divided by 15 gives 20000 ms, a 20-second
   * auto-close rate.
   */
  public static final int RATE_VI_SESSION_AUTO_CLOSE = 15; //TTL/RATE_VI_SESSION_AUTO_CLOSE->auto close of expired session
  /**
   * 5 * 1000 = 5000 ms.
   */
  public static final int VI_SESSION_TTL_ON_SHUTDOWN = 5 * 1000;
  public static final int TIMEOUT_LOCK_VM_REFRESH_INTERVAL = 5 * 1000;
  /**
   * 5 * 60 * 1000 = 300000 ms, which is five minutes.
   */
  public static final int VI_SESSION_TTL = 5 * 60 * 1000;
  public static final String NO_MANAGED_AS_STANDALONE_HOST_VERSION = "5.0";
  public static final String WORKSTATION_EDITION_LINE_ID = "ws";
  /**
   * FREE_EDITION_MARKER is a prefix of FREE_EDITION_GUARD_MARKER, so any plain "contains" or
   * "startsWith" test against the shorter marker also matches the longer one.
   */
  public static final String FREE_EDITION_MARKER = "esxBasic";
  public static final String FREE_EDITION_GUARD_MARKER = "esxBasic2";
  public static final String FREE_EDITION_MARKER_V6 = "esx.hypervisor";

  public static final String ERROR_AUTHORIZE = "Authorize exception";
  /**
   * Managed-object type names in the form the hypervisor API uses, such as "HostSystem" for a host
   * and "StoragePod" for a datastore cluster.
   */
  public static final String EXTERNAL_VM = "VirtualMachine";
  public static final String EXTERNAL_VM_SNAPSHOT = "VirtualMachineSnapshot";
  public static final String EXTERNAL_DC = "Datacenter";
  public static final String EXTERNAL_DS = "Datastore";
  public static final String EXTERNAL_DSC = "StoragePod";
  public static final String EXTERNAL_NET = "Network";
  public static final String EXTERNAL_FOLDER = "Folder";
  public static final String EXTERNAL_HOST = "HostSystem";
  public static final String EXTERNAL_CLUSTER = "ClusterComputeResource";
  public static final String EXTERNAL_RPOOL = "ResourcePool";
  /**
   * Built by CollectionUtils.map from alternating key/value arguments, so each version string key
   * is followed by its Long value. The keys are sparse: "6.7.2" and "6.7.3" both give 15, "7.0.2"
   * and "7.0.3" both give 19, and an exact lookup of an absent version such as "6.7.1" finds no
   * entry.
   */
  public static final Map<String, Long> MAX_HW_VERSION = CollectionUtils.map(
    "4.0.0", 7L,
    "5.0.0", 8L,
    "5.1.0", 9L,
    "5.5.0", 10L,
    "6.0.0", 11L,
    "6.5.0", 13L,
    "6.7.0", 14L,
    "6.7.2", 15L,
    "6.7.3", 15L,
    "7.0.0", 17L,
    "7.0.1", 18L,
    "7.0.2", 19L,
    "7.0.3", 19L,
    "8.0.0", 20L,
    "8.0.2", 21L
  );

  /**
   * For every constant the stored value is the same as its enum name, so toString, getValue and
   * getTypeName all return the same text here.
   */
  public static enum TYPE implements HasTypeId {
    VMWARE_VC("VMWARE_VC"),
    VM("VM"),
    VMWARE_DATACENTER("VMWARE_DATACENTER"),
    VMWARE_SNAPSHOT("VMWARE_SNAPSHOT"),
    VMWARE_CLUSTER("VMWARE_CLUSTER"),
    VMWARE_RESOURCE_POOL("VMWARE_RESOURCE_POOL"),
    VMWARE_ESX("VMWARE_ESX"),
    VMWARE_FOLDER("VMWARE_FOLDER"),
    VMWARE_NETWORK("VMWARE_NETWORK"),
    VMWARE_DATASTORE("VMWARE_DATASTORE"),
    VMWARE_DATASTORE_CLUSTER("VMWARE_DATASTORE_CLUSTER"),
    VMWARE_VDISK("VMWARE_VDISK"),
    VMWARE_VNIC("VMWARE_VNIC"),
    VMWARE_TAG("VMWARE_TAG"),
    VMWARE_DISCOVERY_ITEM("VMWARE_DISCOVERY_ITEM"),
    VMWARE_BACKUP_OBJECT_PHY("VMWARE_BACKUP_OBJECT_PHY"),
    VMWARE_SNAPSHOT_VM("VMWARE_SNAPSHOT_VM"),
    VMWARE_DATASTORE_DC_CONTAINER("VMWARE_DATASTORE_DC_CONTAINER"),
    VMWARE_HOST_MONITORING("VMWARE_HOST_MONITORING"),
    VMWARE_DS_MONITORING("VMWARE_DS_MONITORING"),
    VMWARE_VM_MONITORING("VMWARE_VM_MONITORING");

    private final String value;

    private TYPE(String value) {
      this.value = value;
    }

    public String toString() {
      return value;
    }

    public String getValue() {
      return value;
    }

    /**
     * This overloads equals with a String parameter and does not override Object.equals, so
     * comparing against a String works only when the static type is String.
     */
    public boolean equals(String val) {
      return value.equals(val);
    }

    /**
     * Scans the values in declaration order and returns the first exact, case-sensitive match. It
     * returns null for an unknown string and for null input, because equals(null) is false.
     */
    public static TYPE getByValue(String t) {
      for (TYPE val : values()) {
        if (val.getValue().equals(t)) {
          return val;
        }
      }
      return null;
    }


    /**
     * The id is String.hashCode of the value widened to long, so it is stable between runs, can be
     * negative, and stays within the int range.
     */
    @Override
    public Long getTypeUuid() {
      return (long) this.value.hashCode();
    }

    @Override
    public String getTypeName() {
      return this.name();
    }

    /**
     * Checks run in the order written and the first instanceof that matches wins, which matters if
     * one model class extends another. Only ten types are covered. Anything else, including null
     * since null fails every instanceof, throws FeatureNotSupportedException.
     */
    public static TYPE getByClass(Object o) {
      if (o instanceof VirtualCenter) {
        return VMWARE_VC;
      } else if (o instanceof EsxHost) {
        return VMWARE_ESX;
      } else if (o instanceof Cluster) {
        return VMWARE_CLUSTER;
      } else if (o instanceof Folder) {
        return VMWARE_FOLDER;
      } else if (o instanceof Datacenter) {
        return VMWARE_DATACENTER;
      } else if (o instanceof ResourcePool) {
        return VMWARE_RESOURCE_POOL;
      } else if (o instanceof Network) {
        return VMWARE_NETWORK;
      } else if (o instanceof Datastore) {
        return VMWARE_DATASTORE;
      } else if (o instanceof DatastoreCluster) {
        return VMWARE_DATASTORE_CLUSTER;
      } else if (o instanceof VirtualMachine) {
        return VM;
      } else {
        throw new FeatureNotSupportedException();
      }
    }

    /**
     * Twelve types map to a model class. VMWARE_DISCOVERY_ITEM deliberately returns null, so
     * callers must check for null. The other types, such as VMWARE_SNAPSHOT or VMWARE_TAG, throw
     * FeatureNotSupportedException, and a null argument makes the switch throw
     * NullPointerException.
     */
    public static Class getClassByType(TYPE t) {
      switch (t) {
        case VM:
          return VirtualMachine.class;
        case VMWARE_ESX:
          return EsxHost.class;
        case VMWARE_CLUSTER:
          return Cluster.class;
        case VMWARE_FOLDER:
          return Folder.class;
        case VMWARE_VC:
          return VirtualCenter.class;
        case VMWARE_DATACENTER:
          return Datacenter.class;
        case VMWARE_RESOURCE_POOL:
          return ResourcePool.class;
        case VMWARE_NETWORK:
          return Network.class;
        case VMWARE_DATASTORE:
          return Datastore.class;
        case VMWARE_DATASTORE_CLUSTER:
          return DatastoreCluster.class;
        case VMWARE_VDISK:
          return VirtualDisk.class;
        case VMWARE_VNIC:
          return VirtualNic.class;
        case VMWARE_DISCOVERY_ITEM:
          return null;
        default:
          throw new FeatureNotSupportedException();
      }
    }

  }

  public static enum SUBTYPE {
    VAPP
  }

  /**
   * These sets are keyed by getTypeName, that is the enum name(). Since names and values match, a
   * lookup with getValue gives the same result.
   */
  public static final Set<String> VIRTUAL_DISKS = CollectionUtils.set(
    TYPE.VMWARE_VDISK.getTypeName()
  );
  public static final Set<String> VIRTUAL_NICS = CollectionUtils.set(
    TYPE.VMWARE_VNIC.getTypeName()
  );
  public static final Set<String> STORAGES = CollectionUtils.set(
    TYPE.VMWARE_DATASTORE.getTypeName(),
    TYPE.VMWARE_DATASTORE_CLUSTER.getTypeName()
  );
  public static final Set<String> NETWORKS = CollectionUtils.set(
    TYPE.VMWARE_NETWORK.getTypeName()
  );
  public static final Set<String> VMS = CollectionUtils.set(
    TYPE.VM.getTypeName()
  );
  public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(
    TYPE.VMWARE_DISCOVERY_ITEM.getTypeName()
  );

  /**
   * Each host attribute carries a universal flag and a weight. The four universal attributes weigh
   * 2+1+1+1 = 5, which matches ESX_IDENTITY_MAX_ATTRS_UNIVERSAL. All seven attributes weigh 9,
   * which matches ESX_IDENTITY_MAX_ATTRS.
   */
  public static enum ESX_ATTR {
    MOR_ID (false, 1),
    HW_UUID (true, 2),
    SERVICE_TAG (true, 1),
    SSL_THUMBPRINT (false, 2),
    MANAGEMENT_ADDRESS (true, 1),
    VERSION (true, 1),
    HOSTNAME(false,1);
    private final boolean universal;
    private final int weight;

    private ESX_ATTR(boolean universal, int weight) {
      this.universal = universal;
      this.weight = weight;
    }

    public int getWeight() {
      return this.weight;
    }

    public boolean isUniversal(){
      return this.universal;
    }
  }

  public static enum FOLDER_TYPE {
    DATACENTER,
    VM,
    HOST;
  }

  public static enum VM_TYPE {
    VM,
    TEMPLATE
  }

  public static enum EXCLUDED_FOLDER_TYPE {
    DATACENTER_FOLDER,
    VM_FOLDER,
    HOST_FOLDER;
  }



  /**
   * Table names shared across the integration; renaming one changes which table every user of the
   * constant addresses.
   */
  public static final String TABLE_DISCOVERY_ITEM = "vmware_DiscoveryItems" ;
  public static final String TABLE_DISCOVERY_ITEM_STATE = "vmware_DiscoveryItemsStateInfo" ;
  public static final String TABLE_VM = "vmware_VirtualMachines";
  public static final String TABLE_VM_ORIGINAL_INFO = "vmware_VmOriginalInfo";
  public static final String TABLE_VM_IDENTITY_INFO = "vmware_VmIdentityInfo";
  public static final String TABLE_VCHOST = "vmware_VcHosts";
  public static final String TABLE_HOST = "vmware_Hosts";
  public static final String TABLE_HOST_IDENTITY_INFO = "vmware_HostsIdentityInfo";
  public static final String TABLE_HOST_NETS = "vmware_HostNetworks";
  public static final String TABLE_HOST_DATASTORES = "vmware_HostDatastores";
  public static final String TABLE_DC = "vmware_Datacenters";
  public static final String TABLE_DATASTORE = "vmware_Datastores";
  public static final String TABLE_DATASTORE_CLUSTER = "vmware_DatastoreClusters";
  public static final String TABLE_NET = "vmware_Networks";
  public static final String TABLE_FOLDER = "vmware_Folders";
  public static final String TABLE_CLUSTER = "vmware_Clusters";
  public static final String TABLE_RPOOL = "vmware_ResourcePools";
  public static final String TABLE_VDISK = "vmware_VirtualDisks";
  public static final String TABLE_VNIC = "vmware_VirtualNicks";
  public static final String TABLE_RNODES_DEPLOYMENT_INFO = "vmware_RemoteNodesDeploymentInfo";
  public static final String TABLE_DATASTORE_READ_ONLY_HOST_MOR_IDS = "vmware_DatastoreReadOnlyHostMorIds";
  public static final String TABLE_TAG = "vmware_Tags";
  public static final String TABLE_VM_TAG = "vmware_VirtualMachineTags";
  public static final String TABLE_IP_ADDRESS = "vmware_IpAddress";
  public static final String TABLE_FT_INFO = "vmware_FaultToleranceInfo";
  public static final String TABLE_MONITORING_OBJECT = "vmware_MonitoringObjects";
  public static final String TABLE_MONITORING_CONTAINER = "vmware_MonitoringContainers";
  public static final String TABLE_MONITORING_COLLECTED_DATA = "vmware_MonitoringCollectedData";
  public static final String TABLE_MONITORING_EXCLUDED_VID = "vmware_MonitoringExcludedVid";
  public static final String TABLE_IO_FILTER = "vmware_IoFilters";
  public static final String TABLE_ALERT_TEMPLATE = "vmware_AlertTemplates";
  public static final String TABLE_ALERT_RULE = "vmware_AlertRules";
  public static final String TABLE_ALERT_OBJECT = "vmware_AlertObjects";
  public static final String TABLE_ALERT_CONTAINER = "vmware_AlertContainers";
  public static final String TABLE_ALERT_EXCLUDED_VID = "vmware_AlertExcludedVids";
  public static final String TABLE_TRIGGERED_ALERT = "vmware_AlertHistories";
  public static final String TABLE_MONITORING_REPORT = "vmware_MonitoringReports";
  public static final String TABLE_MONITORING_REPORT_OBJECT = "vmware_MonitoringReportObjects";
  public static final String TABLE_MONITORING_REPORT_GROUP = "vmware_MonitoringReportGroups";
  public static final String TABLE_MONITORING_REPORT_CONTAINER = "vmware_MonitoringReportContainers";
  public static final String TABLE_MONITORING_REPORT_EXCLUDED_VID = "vmware_MonitoringReportExcludedVids";
  public static final String TABLE_MONITORING_REPORT_SCHEDULE_PROPERTIES = "vmware_MonitoringReportScheduleProperties";
  public static final String TABLE_MONITORING_REPORT_SUMMARY = "vmware_MonitoringReportSummaries";
  public static final String TABLE_MONITORING_REPORT_INFRASTRUCTURE_VCENTER = "vmware_MonitoringReportInfrastructureVCenters";
  public static final String TABLE_MONITORING_REPORT_INFRASTRUCTURE_HOST = "vmware_MonitoringReportInfrastructureHosts";
  public static final String TABLE_MONITORING_REPORT_PROTECTION_HOST = "vmware_MonitoringReportProtectionHosts";
  public static final String TABLE_MONITORING_REPORT_DATASTORE_CAPACITY = "vmware_MonitoringReportDatastoreCapacities";
  public static final String TABLE_MONITORING_METRIC_REPORT = "vmware_MonitoringMetricReports";


  public static final String DISK_COMPATIBILITY_PHYSICAL1 = "physical";
  public static final String DISK_COMPATIBILITY_PHYSICAL2 = "physicalMode";
  public static final String DISK_MODE_INDEP1 = "independent_persistent";
  public static final String DISK_MODE_INDEP2 = "independent_nonpersistent";
  public static final String FILE_TYPE_DISK = "diskDescriptor";
  public static final String MINIMUM_ESX_VERSION_FOR_2TB_DISKS = "5.5";
  /**
   * The leading 2L keeps the product in long arithmetic, so it does not overflow int. The result
   * is 2^41 = 2199023255552 bytes (2 TiB).
   */
  public static final long MAX_REPLICABLE_DISK_SIZE = 2L * 1024 * 1024 * 1024 * 1024;
  public static final String DATASTORE_PMEM_TYPE = "PMEM";
  public static final String CONTROLLER_NVDIMM_LABEL = "NVDIMM";
  public static final String HOST_MGMT_ADDRESS_TAG1 = "management network";
  public static final String HOST_MGMT_ADDRESS_TAG2 = "service console";
  public static final String VM_EXTRA_TAG = "nakivo.uuid";
  /**
   * With 9 total attributes, integer division gives 9 / 2 = 4 for the no-extended minimum, and the
   * general minimum is 4 + 1 = 5.
   */
  public static final int VM_IDENTITY_TOTAL_ATTRS = 9;
  public static final int VM_IDENTITY_MIN_ATTRS_NO_EXTENDED = VM_IDENTITY_TOTAL_ATTRS / 2;
  public static final int VM_IDENTITY_MIN_ATTRS = VM_IDENTITY_MIN_ATTRS_NO_EXTENDED + 1;
  public static final int ESX_IDENTITY_MIN_ATTRS_UNIVERSAL = 3;//MOR_ID, HW_UUID/SERVICE_TAG, SSL_THUMBPRINT/MGMT_ADDRESS
  /**
   * 3 + 2 = 5.
   */
  public static final int ESX_IDENTITY_MIN_ATTRS = ESX_IDENTITY_MIN_ATTRS_UNIVERSAL + 2;
  public static final int ESX_IDENTITY_MAX_ATTRS_UNIVERSAL = 5;
  /**
   * 5 + 4 = 9, equal to the summed ESX_ATTR weights.
   */
  public static final int ESX_IDENTITY_MAX_ATTRS = ESX_IDENTITY_MAX_ATTRS_UNIVERSAL + 4;
  public static final int ESX_NO_IDENTITY_MIN_ATTRS_UNIVERSAL = 3;
  public static final int ESX_NO_IDENTITY_MIN_ATTRS = 4;

  public static final int ONLY_HW_UUID_OR_MANAGEMENT_ADDRESS_POINTS = 3;

  public static final String PRODUCT_IO_FILTER_NAME = "nbrfilter";

  /**
   * The uninstall constant is named differently from the other two but holds the operation string
   * "uninstall" in the same style.
   */
  public static final String IO_FILTER_INSTALL_OPERATION = "install";
  public static final String IO_FILTER_UPGRADE_OPERATION = "upgrade";
  public static final String UNINSTALLED_IO_FILTER = "uninstall";
  public static final String RESOURCE_BASE_FOLDER = "vmware/";
  public static final String SET_VM_GUEST_NETWORK_INTERFACE_SCRIPT_PREFIX = "setVmGuestNetworkInterface";
  public static final String DEFAULT_WINDOWS_GUEST_ID = "windowsGuest";
  public static final String DEFAULT_LINUX_GUEST_ID = "linuxGuest";
  public static final String DEFAULT_RED_HAT_ENTERPRISE_LINUX_GUEST_ID = "rhelGuest";
  public static final String DEFAULT_SUSE_LINUX_GUEST_ID = "slesGuest";
  public static final String DEFAULT_CENTOS_LINUX_GUEST_ID = "centosGuest";
  public static final String DEFAULT_UBUNTU_LINUX_GUEST_ID = "ubuntuGuest";
  public static final String DEFAULT_DEBIAN_LINUX_GUEST_ID = "debianGuest";
  public static final String RED_HAT_ENTERPRISE_LINUX_GUEST_ID_PREFIX = "rhel";
  public static final String SUSE_LINUX_GUEST_ID_PREFIX = "sles";
  public static final String CENTOS_LINUX_GUEST_ID_PREFIX = "centos";
  public static final String UBUNTU_LINUX_GUEST_ID_PREFIX = "ubuntu";
  public static final String DEBIAN_LINUX_GUEST_ID_PREFIX = "debian";
  public static final String WINDOWS_SCRIPT_EXTENSION = ".bat";
  /**
   * The Linux extension is empty, so Linux script names come out with no suffix after the template
   * is applied.
   */
  public static final String LINUX_SCRIPT_EXTENSION = "";
  /**
   * A MessageFormat-style pattern. For example, filling it with "setVmGuestNetworkInterface", "1"
   * and ".bat" gives "setVmGuestNetworkInterface_1.bat", and with "" as the third argument it
   * gives "setVmGuestNetworkInterface_1".
   */
  public static final String SCRIPT_FILE_TEMPLATE = "{0}_{1}{2}";
  /**
   * The Java escapes leave single backslashes, so the path reads c:\vendor_network_config\ and
   * ends in a separator, ready for a file name to be appended.
   */
  public static final String WINDOWS_NETWORK_CONFIG_BASE_FOLDER = "c:\\vendor_network_config\\";
  public static final String LINUX_NETWORK_CONFIG_BASE_FOLDER = "/tmp/vendor_network_config/";
  /**
   * {0} is a placeholder that must be filled, for example through MessageFormat, to get a per-user
   * home path; the path ends in a slash.
   */
  public static final String LINUX_TRANSPORTER_CONFIG_BASE_FOLDER = "/home/{0}/tmp/vendor_transporter_config/";
  public static final String LINUX_TRANSPORTER_CONFIG_SCRIPT = "configureLinuxTransporter";
  public static final String LINUX_TRANSPORTER_CONFIG_EXECUTE_SCRIPT = "executeConfigureLinuxTransporter";
  public static final String ORIGINAL_CONTAINER = "ORIGINAL_CONTAINER";
  public static final String ORIGINAL_DATASTORE = "ORIGINAL_DATASTORE";

  public static final String ORIGINAL_NETWORK = "ORIGINAL_NETWORK";
  public static final String ORIGINAL_VMFOLDER = "ORIGINAL_VMFOLDER";
  public static final int MAX_MNT_VM = 1000;
  public static final int MAX_MNT_HOST = 100;
  public static final int MAX_MNT_DATASTORE = 200;
  public static final int MAX_MONITORING_ALERT_HISTORY_ITEM = 1000;
  public static final int MAX_MONITORING_ALERT_TEMPLATE_CREATION = 100;
  public static final int MAX_MONITORING_REPORT_CREATION = 100;
  /**
   * The three frequencies are 60, 300 and 600, each equal to 60 times the number in its name.
   */
  public static final int MNT_FREQ_1 = 60;
  public static final int MNT_FREQ_5 = 300;
  public static final int MNT_FREQ_10 = 1 * 600;
  public static final int DATA_POINT_TYPE_ONE_DAY = 10;
  public static final int DATA_POINT_TYPE_ONE_WEEK = 1;
  public static final int DATA_POINT_TYPE_ONE_MONTH = 4;
  public static final int DATA_POINT_TYPE_ONE_YEAR = 2;
  public static final int DAY_ONE_WEEK = 7;
  public static final int DAY_ONE_MONTH = 30;
  /**
   * An upper bound on repeated delete passes, not a size.
   */
  public static final int MAX_DELETE_ROUNDS = 100;
  public static final int VM_NAME_MAX_LENGTH = 80;

  /**
   * Each value has the form group.counter.ROLLUP, for example "mem.consumed.AVERAGE". As in TYPE,
   * toString and getValue return that dotted string, not the enum name.
   */
  public static enum MONITORING_COUNTER_TYPE {
    CPU_USAGE_AVERAGE("cpu.usage.AVERAGE"),
    MEMORY_USAGE_AVERAGE("mem.usage.AVERAGE"),
    MEMORY_CONSUMED_AVERAGE("mem.consumed.AVERAGE"),
    DISK_USED_LATEST("disk.used.LATEST"),
    DISK_CAPACITY_LATEST("disk.capacity.LATEST"),
    CPU_USAGEMHZ_AVERAGE("cpu.usagemhz.AVERAGE");

    private final String value;

    private MONITORING_COUNTER_TYPE(String value) {
      this.value = value;
    }

    public String toString() {
      return value;
    }

    public String getValue() {
      return value;
    }

    public boolean equals(String val) {
      return value.equals(val);
    }

    /**
     * A linear scan that is case-sensitive. It returns null when nothing matches, including for
     * null input.
     */
    public static MONITORING_COUNTER_TYPE getByValue(String t) {
      for (MONITORING_COUNTER_TYPE val : values()) {
        if (val.getValue().equals(t)) {
          return val;
        }
      }
      return null;
    }
  }

  /**
   * Throwing here also blocks creating an instance through reflection, not only through a normal
   * constructor call.
   */
  private VmwareConstants() {
    throw new AssertionError("Suppress default constructor for Utility classes");
  }

}
