/*
 * Reads the network state of a VMware VM's guest and rewrites it using scripts run inside the
 * guest. collectGuestNetworkConfigurations opens a ServiceInstance for the VM and walks the
 * guest's NIC records. For each NIC it picks one IPv4 address and fills DHCP and DNS data from the
 * NIC, or from a guest IP stack entry when the NIC has none. configureGuestNetworkConfiguration
 * picks a script for the guest OS and creates a temporary folder through guest operations. It
 * uploads the script there, makes it executable on non-Windows guests, runs it with arguments
 * built from the NIC and a ReIpRule, deletes the folder and logs the output. gr and alerter are
 * inherited from the base service.
 */
package com.company.product.hypervisors.vmware.job.run.action.reip;

import com.company.product.hypervisors.shared.vmware.guest.GuestOperationService;
import com.company.product.hypervisors.shared.vmware.guest.call.GuestProgramExecutionResponse;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.job.reip.core.model.ReIpRule;
import com.company.product.services.job.run.processing.service.reip.AbstractVmReIpService;
import com.company.product.services.job.run.processing.service.reip.GuestNetworkConfiguration;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.StreamUtils;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.GuestStackInfo;
import com.vmware.vim25.NetIpConfigInfoIpAddress;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VmwareVmReIpService extends AbstractVmReIpService<VirtualMachine> {

    /**
     * Performs every in-guest step: folder creation, upload, program runs and folder deletion.
     */
    @Autowired
    private GuestOperationService guestOperationService;


    /**
     * Address origins accepted when choosing a NIC's IPv4 address; a null origin is also accepted
     * by isValidIpAddressOrigin.
     */
    private static final List<String> VALID_IP_ADDRESS_ORIGINS = CollectionUtils.arl("manual", "dhcp");

    @Override
    public List<GuestNetworkConfiguration> collectGuestNetworkConfigurations(VirtualMachine vm) throws Exception {
        // Try-with-resources closes the service instance whether the list is returned or an
        // exception escapes.
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, vm)) {

            List<GuestNetworkConfiguration> gncs = new ArrayList<>();

            com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(vm.getMorId(), si);
            GuestInfo guestInfo = vmwareVm.getGuest();
            GuestNicInfo[] guestNicInfo = guestInfo.getNet();
            GuestStackInfo[] guestStackInfo = guestInfo.getIpStack();
            // Counts only the configurations actually emitted, because it advances solely in
            // setIndex(index++). For example, if the first NIC is skipped, the second NIC gets
            // index 0 and is matched to stack entry 0.
            int index = 0;

            if (guestNicInfo != null && guestNicInfo.length > 0) {
                for (GuestNicInfo gni : guestNicInfo) {
                    // NICs without a MAC, an IP config or an address list are skipped and do not
                    // consume an index.
                    if (gni.getMacAddress() == null || gni.getIpConfig() == null || gni.getIpConfig().getIpAddress() == null) {
                        continue;
                    }

                    // The MAC doubles as the configuration id.
                    String id = gni.getMacAddress();
                    String macAddress = gni.getMacAddress();
                    String ipAddress = null;
                    String subnetMask = null;
                    // defaultGateway and dnsSuffix are never assigned in this method, so they stay
                    // null in every result.
                    String defaultGateway = null;
                    String primaryDns = null;
                    String secondaryDns = null;
                    String dnsSuffix = null;
                    // The first IPv4 address with an accepted origin wins, and its prefix length
                    // is converted to the subnet mask; any later addresses are ignored.
                    for (NetIpConfigInfoIpAddress netIpConfigInfoIpAddress : gni.getIpConfig().getIpAddress()) {
                        if (isIpv4(netIpConfigInfoIpAddress.getIpAddress()) && isValidIpAddressOrigin(netIpConfigInfoIpAddress.getOrigin())) {
                            ipAddress = netIpConfigInfoIpAddress.getIpAddress();
                            subnetMask = convertPrefixLengthToSubnetMask(netIpConfigInfoIpAddress.getPrefixLength());
                            break;
                        }
                    }

                    // skip if could not get ipv4 address
                    if (ipAddress == null) {
                        continue;
                    }

                    // Uses the stack entry at the same index when the array is long enough,
                    // otherwise the first entry, or null when there are none. With one stack
                    // entry, the NIC at index 1 also uses entry 0.
                    GuestStackInfo correspondingGuestStackInfo = guestStackInfo != null && guestStackInfo.length > 0 ? (guestStackInfo.length > index ? guestStackInfo[index] : guestStackInfo[0]) : null;
                    // The NIC's own DHCP IPv4 flag takes precedence; otherwise the stack entry's
                    // DNS DHCP flag is used, and without a stack entry the NIC counts as static.
                    boolean dhcpEnabled = gni.getIpConfig().getDhcp() != null ? gni.getIpConfig().getDhcp().getIpv4().isEnable() : (correspondingGuestStackInfo != null && correspondingGuestStackInfo.getDnsConfig().isDhcp());

                    // DNS servers come from the NIC, then the stack entry, then an empty array, so
                    // the length checks below are reached on each path.
                    String[] dnsServers = gni.getDnsConfig() != null ? gni.getDnsConfig().getIpAddress() : (correspondingGuestStackInfo != null ? correspondingGuestStackInfo.getDnsConfig().getIpAddress() : new String[] {});

                    // Only the first two servers are kept, as primary and secondary; with zero or
                    // one server, the missing values stay null.
                    if (dnsServers.length > 0) {
                        primaryDns = dnsServers[0];
                    }

                    if (dnsServers.length > 1) {
                        secondaryDns = dnsServers[1];
                    }

                    GuestNetworkConfiguration gnc = new GuestNetworkConfiguration()
                            .setId(id)
                            .setIndex(index++)
                            .setMacAddress(macAddress)
                            .setIpAddress(ipAddress)
                            .setSubnetMask(subnetMask)
                            .setDefaultGateway(defaultGateway)
                            .setPrimaryDns(primaryDns)
                            .setSecondaryDns(secondaryDns)
                            .setDnsSuffix(dnsSuffix)
                            .setDhcpEnabled(dhcpEnabled);

                    gncs.add(gnc);
                }
            }

            return gncs;
        }
    }

    @Override
    public List<GuestNetworkConfiguration> collectStaticGuestNetworkConfigurations(VirtualMachine vm) throws Exception {
        // Runs the full collection, with its own service instance, and keeps only the entries
        // whose DHCP flag is false.
        return collectGuestNetworkConfigurations(vm).stream().filter(c -> c.getDhcpEnabled() == false).collect(Collectors.toList());
    }


    @Override
    public GuestProgramExecutionResponse configureGuestNetworkConfiguration(VirtualMachine vm, Credential credential, GuestNetworkConfiguration gnc, ReIpRule reIpRule) throws Exception {
        // This service instance is used only to read the guest id and platform; the guest
        // operations themselves receive the VM and credential.
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, vm)) {
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(vm.getMorId(), si);
            String guestId = vmwareVm.getGuest().getGuestId();
            boolean isWindows = isWindows(vmwareVm.getGuest());
            // The script name, folder and path must all be derived from the same isWindows value
            // so the upload, chmod, run and delete steps agree.
            String scriptFileName = getNetworkConfigurationScriptFileName(guestId, isWindows);
            String folderInGuest = getFolderInGuest(isWindows);
            String pathInGuest = getPathInGuest(scriptFileName, isWindows);

            // create temp folder in vm guest
            guestOperationService.createFolder(vm, credential, folderInGuest);

            // upload configuration script to vm guest
            try (InputStream inputStream = getNetworkConfigurationScriptResource(scriptFileName)) {
                // The inner try closes the script resource stream once the upload returns.
                guestOperationService.uploadFile(vm, credential, inputStream, pathInGuest);
            }

            // add execute permission
            if (!isWindows) {
                // Windows .bat scripts run without this step; on other guests the uploaded file
                // needs the execute bit before it can be started.
                guestOperationService.startProgramInGuest(vm, credential, "/bin/chmod", "+x " + pathInGuest, null);
            }

            // execute configuration script with list of parameters
            String arguments = buildArguments(gnc, reIpRule);
            // Runs the uploaded script at pathInGuest and returns its output for logging and to
            // the caller.
            GuestProgramExecutionResponse response = guestOperationService.startProgramInGuestAndGetOutput(vm, credential, pathInGuest, arguments, null);

            // delete temp folder in vm guest
            guestOperationService.deleteFolder(vm, credential, folderInGuest);

            // The output is logged only after the folder is removed, so a log entry means cleanup
            // was reached.
            alerter.l7info("vmware.services.jobrunner.job.action.reip.script.output", response.getOutput());
            return response;
        }
    }

    /**
     * Only the MAC and the current IP come from the discovered NIC. The target IP is derived from
     * that IP by the rule, and the mask, gateway and DNS values are taken directly from the rule.
     */
    private String buildArguments(GuestNetworkConfiguration gnc, ReIpRule reIpRule) {
        String targetIpAddress = createTargetIpAddress(gnc.getIpAddress(), reIpRule);
        return buildArguments(gnc.getMacAddress(), targetIpAddress, reIpRule.getTargetSubnetMask(), reIpRule.getDefaultGateway(), reIpRule.getPrimaryDns(), reIpRule.getSecondaryDns(), reIpRule.getDnsSuffix());
    }

    // arguments sequence: MAC IpAllocationMode IpAddress Netmask Gateway DnsConfigMode PrimaryDns SecondaryDns DnsSuffix
    private String buildArguments(String macAddress, String ipAddress, String subnetMask, String defaultGateway, String primaryDns, String secondaryDns, String dnsSuffix) {
        // Both allocation modes are fixed to static. Null optional values become a literal pair of
        // double quotes, so the script still receives an argument in each position.
        return MessageFormat.format(
                "{0} static {1} {2} {3} static {4} {5} {6}",
                macAddress,
                ipAddress,
                subnetMask,
                defaultGateway == null ? "\"\"" : defaultGateway,
                primaryDns == null ? "\"\"" : primaryDns,
                secondaryDns == null ? "\"\"" : secondaryDns,
                dnsSuffix == null ? "\"\"" : dnsSuffix
        );
    }

    /**
     * Reads the script from the classpath under the vmware prefix.
     */
    private InputStream getNetworkConfigurationScriptResource(String scriptFileName) {
        String scriptResource = getScriptResource(scriptFileName);
        return StreamUtils.getResourceAsStream(scriptResource);
    }

    /**
     * Builds the name as prefix_guestId, with .bat added only for Windows. If no such resource
     * exists, it falls back to a family default. For example, a non-Windows guest id starting with
     * "rhel" whose own script is missing yields setVmGuestNetworkInterface_rhelGuest. The fallback
     * name is not checked for existence.
     */
    private String getNetworkConfigurationScriptFileName(String guestId, boolean isWindows) {
        String scriptPrefix = "setVmGuestNetworkInterface";
        String extension = isWindows ? ".bat" : "";
        String scriptFileName = MessageFormat.format("{0}_{1}{2}", scriptPrefix, guestId, extension);
        String scriptResource = getScriptResource(scriptFileName);

        if (!CommonUtils.existResource(scriptResource)) {
            guestId = getDefaultGuestId(guestId, isWindows);
            scriptFileName = MessageFormat.format("{0}_{1}{2}", scriptPrefix, guestId, extension);
        }

        return scriptFileName;
    }

    /**
     * Windows guests always map to windowsGuest. Others are matched by a case-insensitive prefix,
     * tried in the order shown, with linuxGuest as the final default.
     */
    private String getDefaultGuestId(String guestId, boolean isWindows) {
        String defaultGuestId;

        if (isWindows) {
            defaultGuestId = "windowsGuest";
        } else {
            guestId = guestId.toLowerCase();

            if (guestId.startsWith("rhel")) {
                defaultGuestId = "rhelGuest";
            } else if (guestId.startsWith("sles")) {
                defaultGuestId = "slesGuest";
            } else if (guestId.startsWith("centos")) {
                defaultGuestId = "centosGuest";
            } else if (guestId.startsWith("ubuntu")) {
                defaultGuestId = "ubuntuGuest";
            } else if (guestId.startsWith("debian")) {
                defaultGuestId = "debianGuest";
            } else {
                defaultGuestId = "linuxGuest";
            }
        }

        return defaultGuestId;
    }

    private String getScriptResource(String scriptFileName) {
        return "vmware/" + scriptFileName;
    }

    /**
     * The folder already ends with a separator, so plain concatenation forms the full path.
     */
    private String getPathInGuest(String scriptFileName, boolean isWindows) {
        return getFolderInGuest(isWindows) + scriptFileName;
    }

    /**
     * The same folder is created before the upload and deleted after the run.
     */
    private String getFolderInGuest(boolean isWindows) {
        return isWindows ? "c:\\product_network_config\\" : "/tmp/product_network_config/";
    }

    /**
     * Platform detection depends only on the guest id reported by VMware.
     */
    private static boolean isWindows(GuestInfo guestInfo) {
        return VmwareUtils.isWindowsPlatform(guestInfo.getGuestId());
    }

    /**
     * A missing origin is treated as acceptable, so addresses without origin data can still be
     * chosen.
     */
    private static boolean isValidIpAddressOrigin(String origin) {
        return origin == null || VALID_IP_ADDRESS_ORIGINS.contains(origin);
    }
}
