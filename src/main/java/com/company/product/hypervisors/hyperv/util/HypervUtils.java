/*
 * Static helpers that build WS-Management connections from discovery items, hosts or VMs and fetch
 * VMs and clusters over them. They also translate what the host reports into the product's
 * conditions, power states, names and path kinds. The createHypervService overloads read
 * connection data by reattaching entities inside gr.readAndReturn and then connect; the VM form
 * goes through its host. waitForIntegrationToolsAvailable polls a VM's key-value data with stop
 * checks in between, using refresh and sleep. The class holds no state.
 */
package com.company.product.hypervisors.hyperv.util;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;

import intel.management.wsman.constants.HypervJavaConstants;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.exception.ObjectNotFoundException;
import intel.management.wsman.core.model.WmiObject;
import intel.management.wsman.core.model.hyperv.HypervVersion;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.mscluster.MSCluster_Cluster;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.services.HypervService;
import intel.management.wsman.core.services.HypervVirtualMachineService;
import intel.management.wsman.core.system.WsmanConnection;
import intel.management.wsman.core.util.DeserializeContext;

import java.util.List;
import java.util.Map;

/**
 * Connections to Hyper-V hosts over WS-Management, and the conversions of what they report.
 */
public class HypervUtils {

    /**
     * Values compared with the VM's getEnabledState; paused and suspended are both reported as
     * SUSPENDED.
     */
    private static final int ENABLED_STATE_ENABLED = 2;
    private static final int ENABLED_STATE_DISABLED = 3;
    private static final int ENABLED_STATE_PAUSED = 32768;
    private static final int ENABLED_STATE_SUSPENDED = 32769;
    /**
     * State passed to requestStateChange to turn a VM off.
     */
    private static final int REQUESTED_STATE_TURN_OFF = 3;

    /**
     * How long waitForIntegrationToolsAvailable waits when the caller gives no timeout.
     */
    private static final long DEFAULT_OS_BOOT_TIMEOUT_MILLIS = 10 * 60 * 1000L;
    /**
     * Gap between two reads of the key-value data, shortened when less time remains before the
     * timeout.
     */
    private static final long POLL_INTERVAL_MILLIS = 5000L;

    /**
     * The WS-Management endpoint of an address: HTTPS on the default HTTPS port, else plain HTTP.
     */
    public static String toWsmanUrl(String address, Integer port) {
        // A null port uses the default HTTPS port and therefore HTTPS; any other port gives HTTP.
        // Example: address h with a null port gives an https URL on the default HTTPS port ending
        // in /wsman.
        int p = port == null ? HypervConstants.DEFAULT_WINRM_HTTPS_PORT : port;
        return (p == HypervConstants.DEFAULT_WINRM_HTTPS_PORT ? "https" : "http") + "://" + address + ":" + p + "/wsman";
    }

    /**
     * Connects with the account of the discovery item to the given address.
     */
    public static HypervService createHypervService(HypervDiscoveryItem di, String address) {
        // Port and credentials come from the discovery item; the address may be any host the item
        // covers.
        WsmanConnection connection = new WsmanConnection(toWsmanUrl(address, di.getPort()), di.getUsername(), di.getPassword());
        return new HypervService(connection, address);
    }

    /**
     * Connects to the address of the discovery item itself (a host, or a node of the cluster).
     */
    public static HypervService createHypervService(GenericResolver gr, HypervDiscoveryItem di) throws Exception {
        // The reattach runs inside readAndReturn, so the item's host, port and credentials are
        // read from the reattached entity before the connection is made outside it.
        HypervDiscoveryItem local = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) gr.reattach(di);
            }
        });
        return createHypervService(local, local.getHost());
    }

    /**
     * Reads the host's discovery item and name in one read and returns them as a pair, element 0
     * the item and element 1 the name. It then connects to that name with the item's account.
     */
    public static HypervService createHypervService(GenericResolver gr, HypervHost host) throws Exception {
        Object[] target = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                HypervHost localHost = gr.reattach(host);
                return (T) new Object[]{localHost.getDiscoveryItem(), localHost.getHostNameOrIp()};
            }
        });
        return createHypervService((HypervDiscoveryItem) target[0], (String) target[1]);
    }

    /**
     * Reads only the VM's host here, then goes through the host overload, which reattaches again
     * in its own read.
     */
    public static HypervService createHypervService(GenericResolver gr, VirtualMachine vm) throws Exception {
        HypervHost host = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                VirtualMachine localVm = gr.reattach(vm);
                return (T) localVm.getHost();
            }
        });
        return createHypervService(gr, host);
    }

    /**
     * The machine of that id on the connected host; ObjectNotFoundException when the host has none.
     */
    public static Msvm_ComputerSystem createVm(String uuid, HypervService hypervService) throws HypervException {
        // The VM uuid string is turned into an InstanceId for the lookup.
        return new HypervVirtualMachineService(hypervService.getConnection()).getVm(InstanceId.fromInstanceId(uuid));
    }

    public static Msvm_ComputerSystem createVm(VirtualMachine vm, HypervService hypervService) throws HypervException {
        return createVm(vm.getUuid(), hypervService);
    }

    /**
     * Uses the uuid of the passed VM directly, without reattaching it; only the connection comes
     * from its host.
     */
    public static Msvm_ComputerSystem createVm(GenericResolver gr, VirtualMachine vm) throws Exception {
        return createVm(vm.getUuid(), createHypervService(gr, vm));
    }

    /**
     * Opens a new connection on every call.
     */
    public static Msvm_ComputerSystem createVm(String uuid, GenericResolver gr, HypervHost host) throws Exception {
        return createVm(uuid, createHypervService(gr, host));
    }

    /**
     * The failover cluster of the connected host, or null when it belongs to none.
     */
    public static MSCluster_Cluster getCluster(HypervService hypervService) throws HypervException {
        // Queries the root/MSCluster namespace and keeps the first row.
        return WmiObject.first(WmiObject.query(DeserializeContext.create(hypervService.getConnection()), "root/MSCluster",
                "SELECT * FROM MSCluster_Cluster", MSCluster_Cluster.class));
    }

    /**
     * True when the host reports a cluster; a host without the cluster namespace has none.
     */
    public static boolean hasClusterInfo(HypervService hypervService) {
        // Any HypervException, not only a missing namespace, counts as no cluster.
        try {
            return getCluster(hypervService) != null;
        } catch (HypervException e) {
            return false;
        }
    }

    /**
     * A cluster is known by its fully qualified name.
     */
    public static String getClusterUuid(MSCluster_Cluster cluster) {
        return cluster.getFqdn();
    }

    /**
     * Null or UNKNOWN versions give "0"; all others use the version's own string.
     */
    public static String getHypervVersionString(HypervVersion version) {
        return version == null || version.getVersion() == HypervJavaConstants.HYPERV_VERSION.UNKNOWN ? "0" : version.getVersionString();
    }

    /**
     * A short host name gets the domain of the cluster's fully qualified name: node1 in cluster.corp.local gives
     * node1.corp.local.
     */
    public static String resolveHostName(String clusterFqdn, String hostname) {
        // A null name, a name that already contains a dot, or a null cluster name or one without a
        // dot returns the host name unchanged. The suffix starts at the first dot, so node2 with
        // a.b.c gives node2.b.c.
        if (hostname == null || hostname.contains(".") || clusterFqdn == null || !clusterFqdn.contains(".")) {
            return hostname;
        }
        return hostname + clusterFqdn.substring(clusterFqdn.indexOf('.'));
    }

    /**
     * An object the host does not hold is NOT_FOUND; any other failure leaves it INACCESSIBLE.
     */
    public static Hierarchical.CONDITION resolveCondition(Throwable t) {
        // Walks the whole cause chain, so a wrapped ObjectNotFoundException still counts; a null
        // throwable gives INACCESSIBLE.
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof ObjectNotFoundException) {
                return Hierarchical.CONDITION.NOT_FOUND;
            }
        }
        return Hierarchical.CONDITION.INACCESSIBLE;
    }

    /**
     * Enabled maps to ON, disabled to OFF, paused and suspended to SUSPENDED, and any other state
     * to UNKNOWN.
     */
    public static VmSummaryProvider.POWER_STATE resolvePowerState(Msvm_ComputerSystem vm) {
        switch (vm.getEnabledState()) {
            case ENABLED_STATE_ENABLED:
                return VmSummaryProvider.POWER_STATE.ON;
            case ENABLED_STATE_DISABLED:
                return VmSummaryProvider.POWER_STATE.OFF;
            case ENABLED_STATE_PAUSED:
            case ENABLED_STATE_SUSPENDED:
                return VmSummaryProvider.POWER_STATE.SUSPENDED;
            default:
                return VmSummaryProvider.POWER_STATE.UNKNOWN;
        }
    }

    /**
     * Turns the machine off unless it already is.
     */
    public static void powerOffProperly(Msvm_ComputerSystem vm) throws HypervException {
        // A VM already in the disabled state gets no request at all.
        if (vm.getEnabledState() != ENABLED_STATE_DISABLED) {
            int result = vm.requestStateChange(REQUESTED_STATE_TURN_OFF);
            // Return codes 0 and 4096 are accepted; any other code raises a HypervException
            // carrying the VM name and the code.
            if (result != 0 && result != 4096) {
                throw new HypervException(Lang.get("hyperv.utils.power.off.failed", vm.getElementName(), result));
            }
        }
    }

    /**
     * Backslashes only, no trailing separator except after a drive: "C:/VMs/a/" gives "C:\VMs\a".
     */
    public static String normalizePath(String path) {
        // The path is trimmed and slashes become backslashes before trailing backslashes are
        // stripped one at a time. A bare drive root such as "C:\" keeps its backslash, and the
        // length guard stops at one character, so "\\" becomes "\".
        if (path == null) {
            return null;
        }
        String result = path.trim().replace('/', '\\');
        while (result.endsWith("\\") && !result.matches("^[A-Za-z]:\\\\$") && result.length() > 1) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * The kind of location a path is on: a cluster shared volume, a network share or a local disk.
     */
    public static String detectPathType(String path) {
        // Example: "C:/ClusterStorage/Volume1" normalizes to "C:\ClusterStorage\Volume1" and is a
        // cluster shared volume, "\\srv\vms" is a share and "D:\VMs" is local.
        String normalized = normalizePath(path);
        if (normalized == null) {
            return null;
        }
        if (normalized.startsWith("\\\\")) {
            return Lang.get("hyperv.path.type.share");
        }
        // The match is case-insensitive, and only a ClusterStorage folder directly under a drive
        // root counts, so D:\Data\ClusterStorage is local.
        if (normalized.toLowerCase().matches("^[a-z]:\\\\clusterstorage(\\\\.*)?$")) {
            return Lang.get("hyperv.path.type.csv");
        }
        return Lang.get("hyperv.path.type.local");
    }

    /**
     * Ten minutes of timeout and no delay after the data appears.
     */
    public static WaitForIntegrationToolsAvailableResponse waitForIntegrationToolsAvailable(ProgressListener progressListener, Msvm_ComputerSystem vm) throws Exception {
        return waitForIntegrationToolsAvailable(progressListener, vm, DEFAULT_OS_BOOT_TIMEOUT_MILLIS, 0);
    }

    /**
     * Waits until the guest's integration services publish their key-value data, then the given delay. At the
     * timeout a running guest counts as booted without integration services, any other one as not booted.
     */
    public static WaitForIntegrationToolsAvailableResponse waitForIntegrationToolsAvailable(ProgressListener progressListener, Msvm_ComputerSystem vm,
                                                                                           long timeoutMillis, long delayMillis) throws Exception {
        // Time is measured from this start. The reported time includes the delay on success, but
        // on timeout it is the value taken at the top of the last pass.
        long start = System.currentTimeMillis();
        while (true) {
            long waited = System.currentTimeMillis() - start;
            if (progressListener != null && progressListener.isStopped()) {
                return new WaitForIntegrationToolsAvailableResponse(WaitForIntegrationToolsAvailableResponse.RESULT.STOPPED, waited);
            }
            Map<String, String> kvp;
            // A failing read counts as "not yet available" rather than an error, so polling goes
            // on until the timeout.
            try {
                kvp = vm.getKvpExchangeComponentsMap();
            } catch (HypervException e) {
                kvp = null;
            }
            if (kvp != null && !kvp.isEmpty()) {
                // The delay runs with the same stop checks; a stop during it gives STOPPED even
                // though the data was seen.
                if (!sleep(progressListener, delayMillis)) {
                    return new WaitForIntegrationToolsAvailableResponse(WaitForIntegrationToolsAvailableResponse.RESULT.STOPPED, System.currentTimeMillis() - start);
                }
                return new WaitForIntegrationToolsAvailableResponse(WaitForIntegrationToolsAvailableResponse.RESULT.AVAILABLE, System.currentTimeMillis() - start);
            }
            // The timeout is checked only after a read, so even a zero timeout makes one attempt.
            if (waited >= timeoutMillis) {
                Msvm_ComputerSystem current = refresh(vm);
                // A failed refresh returns null and counts as not running.
                boolean running = current != null && current.getEnabledState() == ENABLED_STATE_ENABLED;
                return new WaitForIntegrationToolsAvailableResponse(running ? WaitForIntegrationToolsAvailableResponse.RESULT.OS_BOOTED
                        : WaitForIntegrationToolsAvailableResponse.RESULT.OS_BOOT_TIMEOUT, waited);
            }
            // The sleep is capped to the time left. With a 12000 ms timeout, reads happen at about
            // 0, 5000 and 10000 ms, then a 2000 ms sleep leads to the final read and the timeout
            // check.
            if (!sleep(progressListener, Math.min(POLL_INTERVAL_MILLIS, timeoutMillis - waited))) {
                return new WaitForIntegrationToolsAvailableResponse(WaitForIntegrationToolsAvailableResponse.RESULT.STOPPED, System.currentTimeMillis() - start);
            }
        }
    }

    /**
     * Queries the VM again by its Name, quoted for the WQL string, to get its current state; no
     * row or a HypervException gives null.
     */
    private static Msvm_ComputerSystem refresh(Msvm_ComputerSystem vm) {
        try {
            List<Msvm_ComputerSystem> list = vm.query(WmiObject.NAMESPACE_VIRTUALIZATION,
                    "SELECT * FROM Msvm_ComputerSystem WHERE Name='" + WmiObject.quote(vm.getName()) + "'", Msvm_ComputerSystem.class);
            return WmiObject.first(list);
        } catch (HypervException e) {
            return null;
        }
    }

    /**
     * Sleeps in short steps; false when the listener was stopped meanwhile.
     */
    private static boolean sleep(ProgressListener progressListener, long millis) throws InterruptedException {
        // A zero or negative duration returns true at once without checking the listener.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (progressListener != null && progressListener.isStopped()) {
                return false;
            }
            // Each step sleeps at most 1000 ms, so a stop is noticed within about a second, and at
            // least 1 ms, so a step never asks for zero. An interrupt is thrown to the caller.
            Thread.sleep(Math.min(1000, Math.max(1, end - System.currentTimeMillis())));
        }
        return true;
    }

    /**
     * Private so the class is never instantiated.
     */
    private HypervUtils() {
    }
}
