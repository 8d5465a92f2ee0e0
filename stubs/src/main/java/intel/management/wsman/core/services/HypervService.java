/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.services;

import intel.management.wsman.constants.HypervJavaConstants;
import intel.management.wsman.constants.HypervTypes;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.WmiObject;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualEthernetSwitchManagementService;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemManagementService;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemSnapshotService;
import intel.management.wsman.core.system.ManagedReference;
import intel.management.wsman.core.system.WsmanConnection;
import intel.management.wsman.core.util.DeserializeContext;

import java.util.Collections;

/**
 * Entry point to one Hyper-V host over WS-Management.
 */
public class HypervService {

    private final WsmanConnection connection;
    private final String host;
    private final DeserializeContext context;

    public HypervService(WsmanConnection connection, String host) {
        this.connection = connection;
        this.host = host;
        this.context = DeserializeContext.create(connection);
    }

    public WsmanConnection getConnection() {
        return connection;
    }

    public String getHost() {
        return host;
    }

    public HypervHostService getHypervHostService() {
        return new HypervHostService(connection);
    }

    public Msvm_VirtualSystemManagementService getVirtualSystemManagementService() throws HypervException {
        return WmiObject.first(WmiObject.query(context, WmiObject.NAMESPACE_VIRTUALIZATION, "SELECT * FROM Msvm_VirtualSystemManagementService",
                Msvm_VirtualSystemManagementService.class));
    }

    public Msvm_VirtualEthernetSwitchManagementService getMsvm_VirtualEthernetSwitchManagementService() throws HypervException {
        return WmiObject.first(WmiObject.query(context, WmiObject.NAMESPACE_VIRTUALIZATION, "SELECT * FROM Msvm_VirtualEthernetSwitchManagementService",
                Msvm_VirtualEthernetSwitchManagementService.class));
    }

    public Msvm_VirtualSystemSnapshotService getVirtualSystemSnapshotService() throws HypervException {
        return WmiObject.first(WmiObject.query(context, WmiObject.NAMESPACE_VIRTUALIZATION, "SELECT * FROM Msvm_VirtualSystemSnapshotService",
                Msvm_VirtualSystemSnapshotService.class));
    }

    public HypervJavaConstants.HYPERV_VERSION extractVersion() throws HypervException {
        return getHypervHostService().getHypervVersion().getVersion();
    }

    public ManagedReference newReference(String cimClass, String instanceId) {
        return new ManagedReference(connection, WsmanConnection.WMI_ROOT + WmiObject.NAMESPACE_VIRTUALIZATION + "/" + cimClass,
                Collections.singletonMap("InstanceID", instanceId));
    }

    /**
     * The WMI object path of an instance, in the form a Parent or HostResource property holds.
     */
    public String parentReference(String cimRootUrl, String cimClass, String instanceId) {
        String namespace = cimRootUrl.substring(WsmanConnection.WMI_ROOT.length()).replaceAll("/$", "").replace('/', '\\');
        return "\\\\" + host + "\\" + namespace + ":" + cimClass + ".InstanceID=\"" + instanceId.replace("\\", "\\\\") + "\"";
    }

    public String parentReferenceByName(HypervTypes.HYPERV_TYPE type, String name) {
        return "\\\\" + host + "\\root\\virtualization\\v2:" + type.getClassName() + ".CreationClassName=\"" + type.getClassName() + "\",Name=\"" + name + "\"";
    }

    /**
     * The default port connection setting, to be filled and added to a machine.
     */
    public CIM_ResourceAllocationSettingData getEthernetPortAllocationTemplate() throws HypervException {
        return WmiObject.first(WmiObject.query(context, WmiObject.NAMESPACE_VIRTUALIZATION,
                "SELECT * FROM Msvm_EthernetPortAllocationSettingData WHERE InstanceID LIKE '%Default'", Msvm_EthernetPortAllocationSettingData.class));
    }
}
