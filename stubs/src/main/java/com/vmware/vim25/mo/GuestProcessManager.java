/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25.mo;

import com.vmware.vim25.GuestProcessInfo;
import com.vmware.vim25.GuestProgramSpec;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.RuntimeFault;

/**
 * Runs processes in the guest of one virtual machine (see {@link GuestOperationsManager#unavailable}).
 */
public class GuestProcessManager extends ManagedObject {

    private final VirtualMachine vm;

    public GuestProcessManager(ServerConnection serverConnection, ManagedObjectReference mor, VirtualMachine vm) {
        super(serverConnection, mor);
        this.vm = vm;
    }

    /**
     * This stub always throws, so 0 is never returned, unlike the library, which starts the
     * program in the guest and returns its process id.
     */
    public long startProgramInGuest(NamePasswordAuthentication auth, GuestProgramSpec spec) throws RuntimeFault {
        GuestOperationsManager.unavailable(vm);
        return 0;
    }

    public void terminateProcessInGuest(NamePasswordAuthentication auth, long pid) throws RuntimeFault {
        GuestOperationsManager.unavailable(vm);
    }

    public GuestProcessInfo[] listProcessesInGuest(NamePasswordAuthentication auth, long[] pids) throws RuntimeFault {
        GuestOperationsManager.unavailable(vm);
        return null;
    }

    public String[] readEnvironmentVariableInGuest(NamePasswordAuthentication auth, String[] names) throws RuntimeFault {
        GuestOperationsManager.unavailable(vm);
        return null;
    }
}
