/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.services;

import intel.management.wsman.constants.HypervJavaConstants.HYPERV_VERSION;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.WmiObject;
import intel.management.wsman.core.model.cim.Win32_ComputerSystem;
import intel.management.wsman.core.model.cim.Win32_ComputerSystemProduct;
import intel.management.wsman.core.model.cim.Win32_NetworkAdapterConfiguration;
import intel.management.wsman.core.model.cim.Win32_Processor;
import intel.management.wsman.core.model.hyperv.HypervVersion;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.system.WsmanConnection;
import intel.management.wsman.core.util.DeserializeContext;

import java.util.List;

/**
 * The physical side of a Hyper-V host: its computer system, processors, product and adapters.
 */
public class HypervHostService {

    private final DeserializeContext context;

    public HypervHostService(WsmanConnection connection) {
        this.context = DeserializeContext.create(connection);
    }

    /**
     * The release whose operating system version the given version starts with; UNKNOWN when none does.
     */
    public static HYPERV_VERSION getHypervVersion(String osVersion) {
        HYPERV_VERSION result = HYPERV_VERSION.UNKNOWN;
        for (HYPERV_VERSION v : HYPERV_VERSION.values()) {
            if (v != HYPERV_VERSION.UNKNOWN && osVersion != null && osVersion.startsWith(v.getOsVersion())) {
                result = v;
            }
        }
        return result;
    }

    public HypervVersion getHypervVersion() throws HypervException {
        OperatingSystem os = WmiObject.first(WmiObject.query(context, WmiObject.NAMESPACE_CIMV2, "SELECT * FROM Win32_OperatingSystem", OperatingSystem.class));
        String version = os == null ? null : os.Version;
        return new HypervVersion(getHypervVersion(version), version == null ? "0" : version);
    }

    public Msvm_ComputerSystem getHost() throws HypervException {
        return WmiObject.first(WmiObject.query(context, WmiObject.NAMESPACE_VIRTUALIZATION,
                "SELECT * FROM Msvm_ComputerSystem WHERE Description='Microsoft Hosting Computer System'", Msvm_ComputerSystem.class));
    }

    public List<Win32_Processor> getHostProcessors() throws HypervException {
        return WmiObject.query(context, WmiObject.NAMESPACE_CIMV2, "SELECT * FROM Win32_Processor", Win32_Processor.class);
    }

    public Win32_ComputerSystemProduct getComputerSystemProduct() throws HypervException {
        return WmiObject.first(WmiObject.query(context, WmiObject.NAMESPACE_CIMV2, "SELECT * FROM Win32_ComputerSystemProduct", Win32_ComputerSystemProduct.class));
    }

    public Win32_ComputerSystem getComputerSystem() throws HypervException {
        return WmiObject.first(WmiObject.query(context, WmiObject.NAMESPACE_CIMV2, "SELECT * FROM Win32_ComputerSystem", Win32_ComputerSystem.class));
    }

    public List<Win32_NetworkAdapterConfiguration> getNetworkAdapterConfigurations() throws HypervException {
        return WmiObject.query(context, WmiObject.NAMESPACE_CIMV2, "SELECT * FROM Win32_NetworkAdapterConfiguration WHERE IPEnabled=TRUE", Win32_NetworkAdapterConfiguration.class);
    }

    public static class OperatingSystem extends WmiObject {
        private String Version;
    }
}
