/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25.mo;

import com.vmware.vim25.FileTransferInformation;
import com.vmware.vim25.GuestFileAttributes;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.RuntimeFault;

/**
 * Works on the files in the guest of one virtual machine (see {@link GuestOperationsManager#unavailable}).
 */
public class GuestFileManager extends ManagedObject {

    private final VirtualMachine vm;

    public GuestFileManager(ServerConnection serverConnection, ManagedObjectReference mor, VirtualMachine vm) {
        super(serverConnection, mor);
        this.vm = vm;
    }

    /**
     * Every method of this stub always throws through unavailable, so its null return is never
     * reached, unlike the library, which carries out the call in the guest.
     */
    public String createTemporaryFileInGuest(NamePasswordAuthentication auth, String prefix, String suffix, String directoryPath) throws RuntimeFault {
        GuestOperationsManager.unavailable(vm);
        return null;
    }

    public void deleteDirectoryInGuest(NamePasswordAuthentication auth, String directoryPath, boolean recursive) throws RuntimeFault {
        GuestOperationsManager.unavailable(vm);
    }

    public void makeDirectoryInGuest(NamePasswordAuthentication auth, String directoryPath, boolean createParentDirectories) throws RuntimeFault {
        GuestOperationsManager.unavailable(vm);
    }

    public void moveFileInGuest(NamePasswordAuthentication auth, String srcFilePath, String dstFilePath, boolean overwrite) throws RuntimeFault {
        GuestOperationsManager.unavailable(vm);
    }

    public FileTransferInformation initiateFileTransferFromGuest(NamePasswordAuthentication auth, String guestFilePath) throws RuntimeFault {
        GuestOperationsManager.unavailable(vm);
        return null;
    }

    public String initiateFileTransferToGuest(NamePasswordAuthentication auth, String guestFilePath, GuestFileAttributes fileAttributes,
            long fileSize, boolean overwrite) throws RuntimeFault {
        GuestOperationsManager.unavailable(vm);
        return null;
    }
}
