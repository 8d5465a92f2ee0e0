/*
 * Opens vSphere sessions and shapes what the VMware code reads back from them. The connection
 * overloads all end in the host-info overload: model objects are first reattached through the
 * GenericResolver, then turned into a VmwareHostInfo and then into a ServiceInstance. The handle
 * factories bind an id to an open session's connection, and the state helpers read those handles
 * or their failures. The rule helpers are pure functions of strings, lists and exit codes and hold
 * no state between calls.
 */
package com.company.product.hypervisors.vmware.util;

import com.company.product.hypervisors.shared.vmware.guest.call.GuestProgramExecutionResponse;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.Utils;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.VirtualMachineConfigOptionDescriptor;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.EnvironmentBrowser;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.StoragePod;
import com.vmware.vim25.mo.Task;

import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Connections to vCenter and ESXi hosts, handles of their objects and the small rules shared by the
 * VMware code.
 */
public final class VmwareUtils {

    /**
     * Used when the host info carries no port of its own.
     */
    private static final int DEFAULT_PORT = 443;
    private static final String TOOLS_RUNNING = "guestToolsRunning";
    private static final String TOOLS_NOT_INSTALLED = "guestToolsNotInstalled";
    /**
     * With the 5-second poll below, the default wait makes roughly 10 * 60 / 5 = 120 status reads
     * before it gives up.
     */
    private static final long TOOLS_WAIT_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(10);
    private static final long TOOLS_POLL_INTERVAL_MS = TimeUnit.SECONDS.toMillis(5);
    /**
     * Message key handed back by detectReipError when the script did not end with exit code 0.
     */
    private static final String REIP_SCRIPT_FAILED = "vmware.services.jobrunner.job.action.reip.failed.script";

    /**
     * Work done on an open connection.
     */
    @FunctionalInterface
    public interface ServiceInstanceAction {
        /**
         * Any exception thrown here leaves runOn unchanged, after the session has been closed.
         */
        void run(ServiceInstance serviceInstance) throws Exception;
    }

    /**
     * Holds only static helpers, so no instance is ever built.
     */
    private VmwareUtils() {
    }

    // *****************************************************************************************************************
    // connections
    // *****************************************************************************************************************

    /**
     * Opens a session with the host the info names; the caller closes it.
     */
    public static ServiceInstance createServiceInstance(VmwareHostInfo hostInfo) throws Exception {
        int port = hostInfo.getPort() == null ? DEFAULT_PORT : hostInfo.getPort();
        URL url = new URL("https", hostInfo.getHost(), port, "/sdk");
        return new ServiceInstance(url, hostInfo.getUsername(), hostInfo.getPassword(), true);
    }

    /**
     * Builds the host info straight from the item's fields, with no reattach, so the item must
     * already be readable by the caller.
     */
    public static ServiceInstance createServiceInstance(VmwareDiscoveryItem di, TransporterHost proxyTransporter) throws Exception {
        return createServiceInstance(new VmwareHostInfo(di.getHost(), di.getPort(), di.getUsername(), di.getPassword(),
                hasEsxFreeLicense(di.getLicenseEditions()), proxyTransporter));
    }

    public static ServiceInstance createServiceInstance(GenericResolver gr, VmwareDiscoveryItem di) throws Exception {
        return createServiceInstance(toHostInfo(gr, di));
    }

    public static ServiceInstance createServiceInstance(GenericResolver gr, VirtualMachine vm) throws Exception {
        return createServiceInstance(toHostInfo(gr, vm));
    }

    public static ServiceInstance createServiceInstance(GenericResolver gr, com.company.product.hypervisors.vmware.discovery.core.model.Datacenter dc)
            throws Exception {
        // The datacenter is reattached to reach its discovery item, and the item is then
        // reattached again inside toHostInfo.
        return createServiceInstance(gr, gr.reattach(dc).getDiscoveryItem());
    }

    public static ServiceInstance createServiceInstance(GenericResolver gr, Cluster cluster) throws Exception {
        return createServiceInstance(gr, gr.reattach(cluster).getDiscoveryItem());
    }

    /**
     * Opens a session, runs the action on it and closes it.
     */
    public static void runOn(VmwareHostInfo hostInfo, ServiceInstanceAction action) throws Exception {
        // Try-with-resources closes the session whether the action returns or throws.
        try (ServiceInstance si = createServiceInstance(hostInfo)) {
            action.run(si);
        }
    }

    public static VmwareHostInfo toHostInfo(GenericResolver gr, VmwareDiscoveryItem di) throws Exception {
        // Reattaching first lets the lazy license and proxy data be read outside the caller's own
        // session.
        VmwareDiscoveryItem attached = gr.reattach(di);
        return new VmwareHostInfo(attached.getHost(), attached.getPort(), attached.getUsername(), attached.getPassword(),
                hasEsxFreeLicense(attached.getLicenseEditions()), getProxyTransporter(gr, attached));
    }

    /**
     * The machine's discovery item is reached through its datacenter, so inside one read.
     */
    public static VmwareHostInfo toHostInfo(GenericResolver gr, VirtualMachine vm) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                // The cast is unchecked: readAndReturn's type parameter is inferred as
                // VmwareHostInfo at the call site.
                return (T) toHostInfo(gr, gr.reattach(vm).getDiscoveryItem());
            }
        });
    }

    public static VmwareVmInfo toVmInfo(GenericResolver gr, VirtualMachine vm) throws Exception {
        // The machine's morId is paired with the connection data, so later calls can rebuild a
        // handle with createVm.
        return new VmwareVmInfo(vm.getMorId(), toHostInfo(gr, vm));
    }

    // *****************************************************************************************************************
    // proxy transporters
    // *****************************************************************************************************************

    /**
     * The transporter the connections of the item go through, or null for direct connections.
     */
    public static TransporterHost getProxyTransporter(GenericResolver gr, VmwareDiscoveryItem di) throws Exception {
        // A null item means a direct connection, so callers can pass an item that is not set
        // without checking it.
        return di == null ? null : di.getProxyTransporterFromVm(gr);
    }

    public static TransporterHost getProxyTransporter(GenericResolver gr, VirtualMachine vm) throws Exception {
        return getProxyTransporter(gr, gr.reattach(vm).getDiscoveryItem());
    }

    public static boolean hasProxyTransporter(GenericResolver gr, VirtualMachine vm) throws Exception {
        return getProxyTransporter(gr, vm) != null;
    }

    public static TransporterHost getProxyTransporterFromDeploymentInfo(GenericResolver gr, VmwareDeploymentInfo deploymentInfo)
            throws Exception {
        // An info with no discovery item gives null, the same as a direct connection.
        return deploymentInfo.getDi() == null ? null : getProxyTransporter(gr, deploymentInfo.getDi());
    }

    // *****************************************************************************************************************
    // handles of server objects
    // *****************************************************************************************************************

    public static ManagedObjectReference mor(String value, String type) {
        // The argument order is the reverse of the constructor's: callers pass the id first and
        // the type second.
        return new ManagedObjectReference(type, value);
    }

    public static com.vmware.vim25.mo.VirtualMachine createVm(String morId, ServiceInstance si) {
        // The handle uses si's server connection, so it is only usable while si stays open; the
        // createX helpers below follow the same rule, each with its own type constant.
        return new com.vmware.vim25.mo.VirtualMachine(si.getServerConnection(), mor(morId, VmwareConstants.EXTERNAL_VM));
    }

    public static HostSystem createHostSystem(String morId, ServiceInstance si) {
        return new HostSystem(si.getServerConnection(), mor(morId, VmwareConstants.EXTERNAL_HOST));
    }

    public static ClusterComputeResource createCluster(String morId, ServiceInstance si) {
        return new ClusterComputeResource(si.getServerConnection(), mor(morId, VmwareConstants.EXTERNAL_CLUSTER));
    }

    public static Datacenter createDc(String morId, ServiceInstance si) {
        return new Datacenter(si.getServerConnection(), mor(morId, VmwareConstants.EXTERNAL_DC));
    }

    public static Datastore createDs(String morId, ServiceInstance si) {
        return new Datastore(si.getServerConnection(), mor(morId, VmwareConstants.EXTERNAL_DS));
    }

    public static StoragePod createDsc(String morId, ServiceInstance si) {
        return new StoragePod(si.getServerConnection(), mor(morId, VmwareConstants.EXTERNAL_DSC));
    }

    public static Folder createFolder(String morId, ServiceInstance si) {
        return new Folder(si.getServerConnection(), mor(morId, VmwareConstants.EXTERNAL_FOLDER));
    }

    public static Network createNet(String morId, ServiceInstance si) {
        return new Network(si.getServerConnection(), mor(morId, VmwareConstants.EXTERNAL_NET));
    }

    public static ResourcePool createResourcePool(String morId, ServiceInstance si) {
        return new ResourcePool(si.getServerConnection(), mor(morId, VmwareConstants.EXTERNAL_RPOOL));
    }

    // *****************************************************************************************************************
    // states and conditions
    // *****************************************************************************************************************

    /**
     * An object the server no longer holds is not found; one it holds is normal.
     */
    public static Hierarchical.CONDITION resolveCondition(com.vmware.vim25.mo.VirtualMachine vm) {
        // A null name is taken as proof that the server no longer holds the object.
        return vm.getName() == null ? Hierarchical.CONDITION.NOT_FOUND : Hierarchical.CONDITION.NORMAL;
    }

    public static Hierarchical.CONDITION resolveCondition(HostSystem host) {
        return host.getName() == null ? Hierarchical.CONDITION.NOT_FOUND : Hierarchical.CONDITION.NORMAL;
    }

    /**
     * A failure that says the object is gone means not found; any other means inaccessible.
     */
    public static Hierarchical.CONDITION resolveCondition(Throwable t) {
        // Only the root cause is checked, so a ManagedObjectNotFound wrapped in two other
        // exceptions still gives NOT_FOUND, while a timeout gives INACCESSIBLE.
        return Utils.getRootCause(t) instanceof ManagedObjectNotFound ? Hierarchical.CONDITION.NOT_FOUND
                : Hierarchical.CONDITION.INACCESSIBLE;
    }

    public static VmSummaryProvider.POWER_STATE convertPowerState(VirtualMachinePowerState powerState) {
        // A missing state maps to UNKNOWN rather than falling into the switch, where a null would
        // throw.
        if (powerState == null) {
            return VmSummaryProvider.POWER_STATE.UNKNOWN;
        }
        switch (powerState) {
            case POWERED_ON:
                return VmSummaryProvider.POWER_STATE.ON;
            case POWERED_OFF:
                return VmSummaryProvider.POWER_STATE.OFF;
            default:
                // Every state other than on and off, including suspended, maps to SUSPENDED.
                return VmSummaryProvider.POWER_STATE.SUSPENDED;
        }
    }

    /**
     * The message of a failed task, or null when the task did not fail.
     */
    public static String getTaskFailureReason(Task task) {
        TaskInfo info = task.getTaskInfo();
        // Either a missing task info or a missing error gives null, so a null here also covers a
        // task whose info could not be read.
        return info == null || info.getError() == null ? null : info.getError().getLocalizedMessage();
    }

    /**
     * The newest virtual hardware version the compute resource runs; 0 when it tells none.
     */
    public static Long getMaxVmHardwareVersion(EnvironmentBrowser browser) {
        long max = 0;
        VirtualMachineConfigOptionDescriptor[] descriptors = browser.queryConfigOptionDescriptor();
        if (descriptors != null) {
            for (VirtualMachineConfigOptionDescriptor descriptor : descriptors) {
                String key = descriptor.getKey();
                // Only descriptors the server can create count; a key such as "vmx-19" gives 19,
                // and the max over "vmx-13" and "vmx-19" is 19.
                if (descriptor.isCreateSupported() && key != null && key.startsWith("vmx-")) {
                    // A key whose suffix is not a whole number makes parseLong throw
                    // NumberFormatException, which escapes this method.
                    max = Math.max(max, Long.parseLong(key.substring("vmx-".length())));
                }
            }
        }
        return max;
    }

    /**
     * Powers a running machine off and waits for the task; a machine that is not running is left as
     * it is.
     */
    public static void powerOffProperly(com.vmware.vim25.mo.VirtualMachine vm) throws Exception {
        VirtualMachineRuntimeInfo runtime = vm.getRuntime();
        // A null runtime or any state other than powered on leaves the machine alone, so calling
        // this twice is harmless.
        if (runtime != null && VirtualMachinePowerState.POWERED_ON.equals(runtime.getPowerState())) {
            Task task = vm.powerOffVM_Task();
            // waitForTask blocks until the task ends; any result other than "success" raises an
            // error whose message may be null when the server gave no reason.
            if (!"success".equalsIgnoreCase(task.waitForTask())) {
                throw new IllegalStateException(getTaskFailureReason(task));
            }
        }
    }

    /**
     * Waits until the tools of the powered-on guest run. Tools that are not installed end the wait
     * at once; a stop request or the timeout end it too.
     */
    public static WaitForToolsResponse waitForTools(ProgressListener progressListener, com.vmware.vim25.mo.VirtualMachine vm)
            throws InterruptedException {
        return waitForTools(progressListener, vm, TOOLS_WAIT_TIMEOUT_MS);
    }

    public static WaitForToolsResponse waitForTools(ProgressListener progressListener, com.vmware.vim25.mo.VirtualMachine vm,
                                                    long timeoutMillis) throws InterruptedException {
        // The deadline is fixed before the first read, so even with a timeout of 0 the status is
        // read once before TIMEOUT is returned.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // The stop request is checked before each read, so a stop ends the wait within one
            // poll interval.
            if (progressListener != null && progressListener.isStopped()) {
                return new WaitForToolsResponse(WaitForToolsResponse.RESULT.STOPPED);
            }
            GuestInfo guest = vm.getGuest();
            String status = guest == null ? null : guest.getToolsRunningStatus();
            if (TOOLS_RUNNING.equals(status)) {
                return new WaitForToolsResponse(WaitForToolsResponse.RESULT.RUNNING);
            }
            // A guest with no info, or tools reported as not installed, cannot come up, so the
            // wait ends at once instead of running to the deadline.
            if (guest == null || TOOLS_NOT_INSTALLED.equals(guest.getToolsVersionStatus())) {
                return new WaitForToolsResponse(WaitForToolsResponse.RESULT.NOT_RUNNING);
            }
            if (System.currentTimeMillis() >= deadline) {
                return new WaitForToolsResponse(WaitForToolsResponse.RESULT.TIMEOUT);
            }
            // An interrupt during the sleep ends the wait by throwing InterruptedException.
            Thread.sleep(TOOLS_POLL_INTERVAL_MS);
        }
    }

    // *****************************************************************************************************************
    // rules
    // *****************************************************************************************************************

    /**
     * True when a host of the item runs the free ESXi edition.
     */
    public static boolean hasEsxFreeLicense(List<String> licenseEditions) {
        // A null list means no editions are known, which counts as a licensed host.
        if (licenseEditions == null) {
            return false;
        }
        for (String edition : licenseEditions) {
            // Null entries fail every test, since equals and StringUtils.contains both return
            // false for null; the first matching edition ends the loop.
            if (VmwareConstants.FREE_EDITION_MARKER.equals(edition) || VmwareConstants.FREE_EDITION_GUARD_MARKER.equals(edition)
                    || StringUtils.contains(edition, VmwareConstants.FREE_EDITION_MARKER_V6)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isWindowsPlatform(String guestId) {
        // The check ignores case, so an id such as "windows9_64Guest" is Windows; a null id gives
        // false.
        return StringUtils.startsWithIgnoreCase(guestId, "win");
    }

    public static boolean isNotAuthorizedException(Throwable t) {
        Throwable root = Utils.getRootCause(t);
        // The root is tested both by its type and by its message, which covers errors that carry
        // no InvalidLogin type.
        return root instanceof InvalidLogin
                || (root != null && StringUtils.containsIgnoreCase(root.getMessage(), VmwareConstants.ERROR_AUTHORIZE));
    }

    /**
     * A tag query that hit an expired session is worth one more try.
     */
    public static boolean shouldRetryTagDiscovery(Throwable t) {
        Throwable root = Utils.getRootCause(t);
        // The match ignores case, so "Unauthenticated" counts; a null message gives false through
        // StringUtils.
        return root != null && StringUtils.containsIgnoreCase(root.getMessage(), "unauthenticated");
    }

    /**
     * Our I/O filter counts when it is installed or being upgraded, not while it is uninstalled.
     */
    public static boolean validateIoFilterDaemon(String name, String opType) {
        // A null operation type is not equal to the uninstalled marker, so it counts as long as
        // the name matches.
        return VmwareConstants.PRODUCT_IO_FILTER_NAME.equals(name)
                && !VmwareConstants.UNINSTALLED_IO_FILTER.equalsIgnoreCase(opType);
    }

    /**
     * The message key of a re-IP script run that failed, or null when it succeeded.
     */
    public static String detectReipError(GuestProgramExecutionResponse response) {
        // A missing response, a missing exit code and a nonzero code all count as failure; for
        // example, exit code 1 gives the key and exit code 0 gives null.
        return response == null || response.getExitCode() == null || response.getExitCode() != 0 ? REIP_SCRIPT_FAILED : null;
    }

    /**
     * The BIOS UUID as the server shows it (lower-case 8-4-4-4-12), from any spelling with spaces or
     * dashes; null when it is not a UUID.
     */
    public static String getPrettyBiosUuid(String rawUuid) {
        // Every non-hex character is stripped, not only spaces and dashes, so "ABCDEF01 2345-6789
        // ABCD EF0123456789" becomes "abcdef0123456789abcdef0123456789".
        String hex = rawUuid == null ? "" : rawUuid.replaceAll("[^0-9a-fA-F]", "").toLowerCase();
        // A null input becomes empty here and fails this check, as does any input with more or
        // fewer than 32 hex digits.
        if (hex.length() != 32) {
            return null;
        }
        // Slicing at 8, 12, 16 and 20 gives the 8-4-4-4-12 groups, for example
        // "abcdef01-2345-6789-abcd-ef0123456789".
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-"
                + hex.substring(20);
    }
}
