/*
 * Static helpers whose only state is one lookup table. The connection helpers build a
 * VcloudService or a vSphere ServiceInstance from a discovery item, host info or VirtualCenter,
 * and the overloads converge on host, port, username and password. The handle and condition
 * helpers pass straight to VmwareUtils. The rest parse host names, ports, ids, hardware versions
 * and API versions from strings, and for most bad input they return null or a fallback instead of
 * throwing.
 */
package com.company.product.hypervisors.vcloud.util;

import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenterHostInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.libs.vcloud.util.VcloudDirectorConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.vmware.vim25.VirtualController;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Connections to a vCloud Director and to the vCenters behind it, handles of vCenter objects and the small rules shared
 * by the vCloud code. The vCenter side is the VMware one.
 */
public final class VcloudUtils {

    /**
     * vCloud Director releases by the first API version they introduced (major part of the API version). Before 9 the
     * API version is the release itself.
     */
    private static final int FIRST_API_AFTER_RELEASE_NUMBERS = 9;
    /**
     * Each key is the first API major of its release, and the TreeMap sorts them. Map.ofEntries
     * rejects a duplicate key, so each major can appear only once. The smallest key has to stay
     * equal to FIRST_API_AFTER_RELEASE_NUMBERS, or floorEntry could find nothing for a major
     * between them.
     */
    private static final NavigableMap<Integer, String> RELEASE_BY_API = new TreeMap<>(Map.ofEntries(
            Map.entry(9, "8.0"), Map.entry(20, "8.10"), Map.entry(27, "8.20"),
            Map.entry(29, "9.0"), Map.entry(30, "9.1"), Map.entry(31, "9.5"), Map.entry(32, "9.7"), Map.entry(33, "10.0"),
            Map.entry(34, "10.1"), Map.entry(35, "10.2"), Map.entry(36, "10.3"), Map.entry(37, "10.4"), Map.entry(38, "10.5")));

    private VcloudUtils() {
    }

    // *****************************************************************************************************************
    // connections
    // *****************************************************************************************************************

    /**
     * Opens a session with the director of the item; the caller closes it.
     */
    public static VcloudService createVcloudService(VcloudDiscoveryItem di) throws Exception {
        return new VcloudService(di.getHost(), di.getPort(), di.getUsername(), di.getPassword());
    }

    public static ServiceInstance createServiceInstance(String host, Integer port, String username, String password) throws Exception {
        // A null port falls back to VcloudDirectorConstants.DEFAULT_PORT. The scheme is always
        // https and the path /sdk, and host is used as given, so pass a bare name; getHost can
        // strip a URL down to one.
        URL url = new URL("https", host, port == null ? VcloudDirectorConstants.DEFAULT_PORT : port, "/sdk");
        return new ServiceInstance(url, username, password, true);
    }

    public static ServiceInstance createServiceInstance(VcloudHypervisorHostInfo hostInfo) throws Exception {
        return createServiceInstance(hostInfo.getHost(), hostInfo.getPort(), hostInfo.getUsername(), hostInfo.getPassword());
    }

    public static ServiceInstance createServiceInstance(VirtualCenter vc) throws Exception {
        return createServiceInstance(createHostInfo(vc));
    }

    public static VcloudHypervisorHostInfo createHostInfo(VirtualCenter vc) {
        // The short host name fills both of the first two host info fields.
        return new VcloudHypervisorHostInfo(vc.getShortHostName(), vc.getShortHostName(), vc.getPort(), vc.getUsername(), vc.getPassword());
    }

    /**
     * The vCenter a machine lives on, as a connection needs it.
     */
    public static VirtualCenterHostInfo toVcenterHostInfo(GenericResolver gr, VirtualMachine vm) {
        // Reattaches the machine to reach its vCenter; a machine with no vCenter makes the next
        // line throw NullPointerException.
        VirtualCenter vc = gr.reattach(vm).getVirtualCenter();
        return new VirtualCenterHostInfo(vc.getShortHostName(), vc.getPort(), vc.getUsername(), vc.getPassword());
    }

    // *****************************************************************************************************************
    // handles of vCenter objects
    // *****************************************************************************************************************

    public static com.vmware.vim25.mo.VirtualMachine createVm(String morId, ServiceInstance si) {
        // This and the helpers down to getPrettyBiosUuid add nothing to VmwareUtils, so any change
        // to their behaviour belongs there.
        return VmwareUtils.createVm(morId, si);
    }

    public static HostSystem createHostSystem(String morId, ServiceInstance si) {
        return VmwareUtils.createHostSystem(morId, si);
    }

    public static Datastore createDs(String morId, ServiceInstance si) {
        return VmwareUtils.createDs(morId, si);
    }

    public static Hierarchical.CONDITION resolveCondition(com.vmware.vim25.mo.VirtualMachine vm) {
        return VmwareUtils.resolveCondition(vm);
    }

    public static Hierarchical.CONDITION resolveCondition(HostSystem host) {
        return VmwareUtils.resolveCondition(host);
    }

    public static String getTaskFailureReason(Task task) {
        return VmwareUtils.getTaskFailureReason(task);
    }

    public static String getPrettyBiosUuid(String rawUuid) {
        return VmwareUtils.getPrettyBiosUuid(rawUuid);
    }

    /**
     * The label of the controller a device hangs on, or null when the key names none of them.
     */
    public static String detectControllerName(Integer controllerKey, Map<Integer, VirtualController> controllers) {
        // A null key or map gives null without a lookup; a controller without device info also
        // gives null below.
        VirtualController controller = controllerKey == null || controllers == null ? null : controllers.get(controllerKey);
        return controller == null || controller.getDeviceInfo() == null ? null : controller.getDeviceInfo().getLabel();
    }

    // *****************************************************************************************************************
    // names and versions
    // *****************************************************************************************************************

    /**
     * The host name of an address that may be a URL: "https://vc01.example.com:8443/sdk" gives "vc01.example.com".
     */
    public static String getHost(String hostOrUrl) {
        // Input without a scheme separator, such as "vc01" or "vc01:443", is returned untouched,
        // port included.
        if (hostOrUrl == null || !hostOrUrl.contains("://")) {
            return hostOrUrl;
        }
        // A string that is not a valid URI makes URI.create throw IllegalArgumentException, which
        // nothing here catches. Only this branch trims, so spaces around a bare name stay.
        String host = URI.create(hostOrUrl.trim()).getHost();
        // When URI parses no server host, for example for a name with an underscore, the whole
        // input comes back, scheme and all.
        return host == null ? hostOrUrl : host;
    }

    /**
     * The port a URL names, or the default HTTPS port.
     */
    public static Integer getPort(String hostOrUrl) {
        if (hostOrUrl != null && hostOrUrl.contains("://")) {
            int port = URI.create(hostOrUrl.trim()).getPort();
            if (port > 0) {
                return port;
            }
        }
        // Non-URL input gets the default too, even "vc01:443", whose port is not read.
        return VcloudDirectorConstants.DEFAULT_PORT;
    }

    /**
     * The uuid a vCloud link ends in.
     */
    public static String getUuidFromDetailLink(String href) {
        return VcloudService.uuidOf(href);
    }

    /**
     * The bare id of a vCloud URN: "urn:vcloud:host:1f2e..." gives "1f2e...".
     */
    public static String toMorId(String urn) {
        // Takes everything after the last colon. A string with no colon has lastIndexOf -1 and
        // comes back whole, and one ending in a colon gives an empty string.
        return urn == null ? null : urn.substring(urn.lastIndexOf(':') + 1);
    }

    /**
     * "vmx-13" gives 13; anything else gives null.
     */
    public static Long extractHwVersion(String version) {
        if (version == null || !version.startsWith("vmx-")) {
            return null;
        }
        try {
            // "vmx-" alone or "vmx-x" fails to parse and yields null; "vmx-07" gives 7.
            return Long.valueOf(version.substring("vmx-".length()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The vCloud Director release that speaks an API version: "36.0" gives "10.3", "5.5" gives "5.5"; null for a version that is no number.
     */
    public static String getVersionFromApi(String apiVersion) {
        if (apiVersion == null) {
            return null;
        }
        try {
            // Only the part before the first dot counts, so "36.0" and "36" both give 36; a part
            // such as "v36" throws and yields null.
            int major = Integer.parseInt(apiVersion.split("\\.")[0]);
            // The whole input is returned, not just its major part, so "5.1.2" stays "5.1.2".
            if (major < FIRST_API_AFTER_RELEASE_NUMBERS) {
                return apiVersion;
            }
            // floorEntry is never null here, since major is at least 9, the smallest key. Example:
            // 28 falls to key 27 and gives "8.20", and 40 falls to 38 and gives "10.5".
            return RELEASE_BY_API.floorEntry(major).getValue();
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
