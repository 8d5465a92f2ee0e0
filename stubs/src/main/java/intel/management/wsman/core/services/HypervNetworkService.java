/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.services;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.exception.ObjectNotFoundException;
import intel.management.wsman.core.model.WmiObject;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualEthernetSwitchSettingData;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.system.WsmanConnection;
import intel.management.wsman.core.util.DeserializeContext;

public class HypervNetworkService {

    private final DeserializeContext context;

    public HypervNetworkService(WsmanConnection connection) {
        this.context = DeserializeContext.create(connection);
    }

    /**
     * The setting data of that switch; ObjectNotFoundException when the host has none.
     */
    public Msvm_VirtualEthernetSwitchSettingData getVirtualEthernetSwitchSettingData(InstanceId id) throws HypervException {
        Msvm_VirtualEthernetSwitchSettingData result = WmiObject.first(WmiObject.query(context, WmiObject.NAMESPACE_VIRTUALIZATION,
                "SELECT * FROM Msvm_VirtualEthernetSwitchSettingData WHERE InstanceID='" + WmiObject.quote(id.getInstanceId()) + "'",
                Msvm_VirtualEthernetSwitchSettingData.class));
        if (result == null) {
            throw new ObjectNotFoundException("Virtual switch not found: " + id);
        }
        return result;
    }
}
