/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

/**
 * Hands out the managers of the operations inside the guest of a virtual machine.
 */
public class GuestOperationsManager extends ManagedObject {

    public GuestOperationsManager(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public GuestProcessManager getProcessManager(VirtualMachine vm) {
        // This stub builds the reference from fixed strings, unlike the library, which reads it
        // from the manager's processManager property.
        return new GuestProcessManager(getServerConnection(), new ManagedObjectReference("GuestProcessManager", "guestOperationsProcessManager"), vm);
    }

    public GuestFileManager getFileManager(VirtualMachine vm) {
        return new GuestFileManager(getServerConnection(), new ManagedObjectReference("GuestFileManager", "guestOperationsFileManager"), vm);
    }

    /**
     * The stand-in runs no guest systems, so a guest operation on a machine it holds fails as on a
     * machine whose tools are not running.
     */
    static void unavailable(VirtualMachine vm) throws com.vmware.vim25.RuntimeFault {
        vm.existing();
        throw new com.vmware.vim25.GuestOperationsUnavailable("The guest operations agent could not be contacted.");
    }
}
