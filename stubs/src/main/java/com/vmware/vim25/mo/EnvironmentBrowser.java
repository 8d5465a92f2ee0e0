/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineConfigOptionDescriptor;

/**
 * Tells which virtual hardware a compute resource can run.
 */
public class EnvironmentBrowser extends ManagedObject {

    public EnvironmentBrowser(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    /**
     * The hardware versions the compute resource runs, as set on it ("configOptionDescriptor"); none when
     * they are not set.
     */
    public VirtualMachineConfigOptionDescriptor[] queryConfigOptionDescriptor() {
        // This stub reads a property of the object it was given, unlike the library, which calls
        // the server's QueryConfigOptionDescriptor method.
        Object value = getCurrentProperty("configOptionDescriptor");
        return value == null ? new VirtualMachineConfigOptionDescriptor[0] : (VirtualMachineConfigOptionDescriptor[]) value;
    }
}
