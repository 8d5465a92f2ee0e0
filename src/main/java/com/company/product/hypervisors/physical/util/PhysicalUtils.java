/*
 * Helpers for physical machines that group discovery items by platform, decide from an OS name and
 * version string whether that OS is in the supported list, and resolve the proxy transporter host
 * recorded on a machine's discovery item. OS checks work on lowercased names. Windows names are
 * matched by substrings, and Linux names are found in a table of minimum and maximum versions,
 * first by exact key and then by substring. Proxy lookups reattach the machine or discovery item
 * through the resolver before reading the transporter id. The found host can then be turned into a
 * proxy info object or DTO.
 */
package com.company.product.hypervisors.physical.util;

import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachineGroup;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class PhysicalUtils {

  /**
   * Two shared group instances with ids 1 and 2; every call to getMachineGroup hands back one of
   * these same objects.
   */
  private static final PhysicalMachineGroup LINUX_GROUP = new PhysicalMachineGroup().setId(1L);
  private static final PhysicalMachineGroup WINDOWS_GROUP = new PhysicalMachineGroup().setId(2L);
  /**
   * Matched case-insensitively as substrings of the OS name, so "Microsoft Windows 7 Professional"
   * counts as a workstation.
   */
  private static final List<String> PHYSICAL_WORKSTATION_KEY = CollectionUtils.arl(
      "Windows 11", "Windows 10", "Windows 8.1", "Windows 7", "Ubuntu Desktop");
  // Linux OS with support version
  private static final Map<String, String[]> LINUX_OS_SUPPORTED = new HashMap<String, String[]>() {
    {
      // Keys are lowercase because every lookup lowercases the name first. Index 0 of each array
      // is the minimum supported version and the last index is the maximum.
      put("ubuntu", new String[]{"16.04", "20.04", "22.04"});
      put("ubuntu server", new String[]{"16.04", "20.04", "22.04"});
      put("ubuntu desktop", new String[]{"18.04", "20.04", "22.04"});

      put("rhel", new String[]{"7.0", "9.3"});
      put("redhat", new String[]{"7.0", "9.3"});
      put("red hat", new String[]{"7.0", "9.3"});
      put("ol", new String[]{"7.0", "9.3"});
      put("oracle linux", new String[]{"7.0", "9.3"});
      put("almalinux", new String[]{"8.7", "9.3"});
      put("centos", new String[]{"7.0", "9.3"});
      put("sles", new String[]{"12.0", "15.4"});
      put("suse", new String[]{"12.0", "15.4"});
      put("debian", new String[]{"10.1", "12.1"});
    }
  };

  public static PhysicalMachineGroup getMachineGroup(PhysicalDiscoveryItem di) {
    // Any type other than LINUX, including any future type, falls into the Windows group.
    if (di.getType().equals(PhysicalDiscoveryItem.TYPE.LINUX)) {
      return LINUX_GROUP;
    }

    return WINDOWS_GROUP;
  }

  /**
   * Check if the OS is supported or not (not check to version of OS)
   */
  public static boolean isSupportedOs(String osName) {
    // Names containing "windows" go to the Windows substring checks. Everything else is looked up
    // in the Linux table.
    return isWindowsPlatform(osName) ? isSupportedWindowsOs(osName) : isSupportedLinuxOs(osName);
  }

  public static boolean isWindowsPlatform(String osName) {
    // A null name is not Windows, so isSupportedOs sends it to the Linux branch.
    return osName != null && osName.toLowerCase().contains("windows");
  }

  private static boolean isSupportedWindowsOs(String osName) {
    // A Windows name passes if it mentions "server", "10" or "11"; a name such as "Windows 7"
    // fails.
    return isWindowsServer(osName) || isWindows10(osName) || isWindows11(osName);
  }

  private static boolean isWindowsServer(String osName) {
    return osName != null && osName.toLowerCase().contains("windows") && osName.toLowerCase()
        .contains("server");
  }

  private static boolean isWindows10(String osName) {
    return osName != null && osName.toLowerCase().contains("windows") && osName.toLowerCase()
        .contains("10");
  }

  private static boolean isWindows11(String osName) {
    return osName != null && osName.toLowerCase().contains("windows") && osName.toLowerCase()
        .contains("11");
  }

  public static boolean isPhysicalWorkstation(String osName) {
    for (String key : PHYSICAL_WORKSTATION_KEY) {
      if (StringUtils.containsIgnoreCase(osName, key)) {
        return true;
      }
    }
    // Also accepts a Windows name that contains "10" without matching any workstation key.
    if (isWindows10(osName)) {
      return true;
    }
    return false;
  }

  private static boolean isSupportedLinuxOs(String osName) {
    // The exact lowercase name is tried first. If that misses, the first key in the map's
    // iteration order that occurs in the name decides. For example, "Debian GNU/Linux" matches no
    // key exactly but contains "debian".
    String[] versions = LINUX_OS_SUPPORTED.get(osName.toLowerCase());
    if (versions != null) {
      return true;
    } else {
      for (Map.Entry<String, String[]> entry : LINUX_OS_SUPPORTED.entrySet()) {
        if (osName.toLowerCase().contains(entry.getKey())) {
          return true;
        }
      }
      return false;
    }
  }

  public static boolean isAboveMaximumSupportedOsVersion(String osName, String osVersion) {
    // For Windows, only server editions can be above the maximum, checked against "10.0" with two
    // parts. Desktop editions and null versions return false.
    if (isWindowsPlatform(osName)) {
      return isWindowsServer(osName) && osVersion != null && VersionComparator.compare(osVersion,
          "10.0", 2) > 0;
    }

    // Same exact-then-substring lookup as isSupportedLinuxOs; a name found in neither way returns
    // false.
    String[] versions = LINUX_OS_SUPPORTED.get(osName.toLowerCase());
    if (versions == null) {
      for (Map.Entry<String, String[]> entry : LINUX_OS_SUPPORTED.entrySet()) {
        if (osName.toLowerCase().contains(entry.getKey())) {
          versions = entry.getValue();
          break;
        }
      }
    }

    if (versions != null) {
      // The part count comes from the version being checked: "9.4" has one dot, so partCount is 2
      // and it is compared with the last table entry, for example "9.3" for rhel.
      int partCount = StringUtils.countMatches(osVersion, ".") + 1;
      return VersionComparator.compare(osVersion, versions[versions.length - 1], partCount) > 0;
    } else {
      return false;
    }
  }

  public static boolean isBelowMinimumSupportedOsVersion(String osName, String osVersion) {
    if (isWindowsPlatform(osName)) {
      // An unknown Windows version is never reported as too old.
      if (osVersion == null) {
        return false;
      }

      if (isWindowsServer(osName)) {
        // Server and desktop editions are both compared with "6.2" over two parts.
        return VersionComparator.compare(osVersion, "6.2", 2) < 0;
      } else {
        return VersionComparator.compare(osVersion, "6.2", 2) < 0;
      }
    }

    String[] versions = LINUX_OS_SUPPORTED.get(osName.toLowerCase());
    if (versions == null) {
      for (Map.Entry<String, String[]> entry : LINUX_OS_SUPPORTED.entrySet()) {
        if (osName.toLowerCase().contains(entry.getKey())) {
          versions = entry.getValue();
          break;
        }
      }
    }

    if (versions != null) {
      // The input is compared with index 0, the minimum. For "debian" with "10.0", partCount is 2
      // and the minimum is "10.1", so the result is true when that comparison is below zero.
      int partCount = StringUtils.countMatches(osVersion, ".") + 1;
      return VersionComparator.compare(osVersion, versions[0], partCount) < 0;
    } else {
      return false;
    }
  }

  public static TransporterHost getProxyTransporter(GenericResolver gr,
      DiscoveryItemAware<PhysicalDiscoveryItem> instance) throws Exception {
    // A lambda can't assign a local variable, so the one-element array carries the host out of the
    // read closure.
    TransporterHost[] result = new TransporterHost[1];
    gr.read(() -> {
      // The instance is reattached inside the read so that its discovery item can be loaded in the
      // resolver's context.
      PhysicalDiscoveryItem di = gr.reattach(instance)
          .getDiscoveryItem();
      result[0] = getProxyTransporter(gr, di);
    });
    return result[0];
  }

  public static TransporterHost getProxyTransporter(GenericResolver gr, PhysicalDiscoveryItem di) {
    // Returns null when no proxy transporter id is set; otherwise the id is resolved through
    // inventory and cast to TransporterHost.
    return di.getProxyTransporterVid() == null ? null :
        (TransporterHost) InventoryUtils.get(gr, di.getProxyTransporterVid());
  }

  public static String getProxyTransporterVid(PhysicalMachine instance) {
    return instance.getDiscoveryItem()
        .getProxyTransporterVid();
  }

  public static TransporterHost getProxyTransporterFromDeploymentInfo(GenericResolver gr,
      PhysicalDeploymentInfo physicalDeploymentInfo) {
    TransporterHost proxyTransporter = null;
    // Each missing link (no physical machine, or a null reattached discovery item) leaves the
    // result null.
    PhysicalMachine physicalMachine = physicalDeploymentInfo.getPhysicalMachine();
    if (Objects.nonNull(physicalMachine)) {
      PhysicalDiscoveryItem physicalDiscoveryItem = gr.reattach(
          physicalMachine.getDiscoveryItem());
      if (Objects.nonNull(physicalDiscoveryItem)) {
        proxyTransporter = PhysicalUtils.getProxyTransporter(gr, physicalDiscoveryItem);
      }
    }
    return proxyTransporter;
  }

  public static TransporterHost getProxyTransporterFromVm(GenericResolver gr, PhysicalMachine vm)
      throws Exception {
    TransporterHost proxyTransporter = null;
    // Reattaches the machine, then its discovery item, inside the resolver read. The transporter
    // lookup after it runs outside that closure.
    PhysicalDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure() {
      @Override
      public <T> T execute() {
        PhysicalMachine localPm = gr.reattach(vm);
        return (T) gr.reattach(localPm.getDiscoveryItem());
      }
    });
    if (Objects.nonNull(di)) {
      proxyTransporter = PhysicalUtils.getProxyTransporter(gr, di);
    }
    return proxyTransporter;
  }

  public static TransporterHostProxyInfo toTransporterHostProxyInfo(
      TransporterHost proxyTransporter) {
    // A null host gives null. Otherwise the host, port, key and fingerprint bytes are copied from
    // the host and its runtime info.
    return Objects.isNull(proxyTransporter) ? null
        : new TransporterHostProxyInfo(proxyTransporter.getHost(), proxyTransporter.getPort(),
            proxyTransporter.getRuntimeInfo().getKeyInBytes(),
            proxyTransporter.getRuntimeInfo().getFingerprintInBytes());
  }

  public static TransporterHostProxyInfoDto toTransporterHostProxyInfoDto(
      TransporterHost proxyTransporter) {
    // Same field mapping as toTransporterHostProxyInfo, but it builds the DTO type.
    return Objects.isNull(proxyTransporter) ? null
        : new TransporterHostProxyInfoDto(proxyTransporter.getHost(), proxyTransporter.getPort(),
            proxyTransporter.getRuntimeInfo().getKeyInBytes(),
            proxyTransporter.getRuntimeInfo().getFingerprintInBytes());
  }

  public static TransporterHostProxyInfoDto getTransporterHostProxyInfoDtoByDi(
      GenericResolver gr,
      PhysicalDiscoveryItem di) {
    // Chains the discovery-item lookup with the DTO conversion, so a discovery item with no proxy
    // id yields null.
    TransporterHost proxyTransporter = getProxyTransporter(gr, di);
    return PhysicalUtils.toTransporterHostProxyInfoDto(proxyTransporter);
  }

}
