/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.services;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.exception.ObjectNotFoundException;
import intel.management.wsman.core.model.WmiObject;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.system.WsmanConnection;
import intel.management.wsman.core.util.DeserializeContext;

public class HypervVirtualMachineService {

    private final DeserializeContext context;

    public HypervVirtualMachineService(WsmanConnection connection) {
        this.context = DeserializeContext.create(connection);
    }

    /**
     * The machine of that id; ObjectNotFoundException when the host has none.
     */
    public Msvm_ComputerSystem getVm(InstanceId id) throws HypervException {
        Msvm_ComputerSystem result = WmiObject.first(WmiObject.query(context, WmiObject.NAMESPACE_VIRTUALIZATION,
                "SELECT * FROM Msvm_ComputerSystem WHERE Name='" + WmiObject.quote(id.getName()) + "'", Msvm_ComputerSystem.class));
        if (result == null) {
            throw new ObjectNotFoundException("Virtual machine not found: " + id);
        }
        return result;
    }
}
