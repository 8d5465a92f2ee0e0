/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25.mo;

import com.vmware.vim25.HttpNfcLeaseInfo;
import com.vmware.vim25.HttpNfcLeaseState;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFault;

/**
 * The lease of an import: while it is ready the client sends the files to its device URLs, then
 * completes it; an aborted lease takes the imported machine away again.
 */
public class HttpNfcLease extends ManagedObject {

    public HttpNfcLease(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public HttpNfcLeaseState getState() {
        return (HttpNfcLeaseState) getCurrentProperty("state");
    }

    public HttpNfcLeaseInfo getInfo() {
        return (HttpNfcLeaseInfo) getCurrentProperty("info");
    }

    public LocalizedMethodFault getError() {
        return (LocalizedMethodFault) getCurrentProperty("error");
    }

    public void httpNfcLeaseProgress(int percent) throws RuntimeFault {
        assertReady();
        // The client's percent is stored as the lease's initializeProgress in this stub, whereas
        // in the vSphere API the server sets initializeProgress itself and the progress call
        // reports the transfer.
        inventory().set(getMOR(), "initializeProgress", percent);
    }

    public void httpNfcLeaseComplete() throws RuntimeFault {
        assertReady();
        inventory().set(getMOR(), "state", HttpNfcLeaseState.DONE);
    }

    public void httpNfcLeaseAbort(LocalizedMethodFault fault) throws RuntimeFault {
        assertReady();
        Inventory inventory = inventory();
        HttpNfcLeaseInfo info = getInfo();
        if (info != null && inventory.exists(info.getEntity())) {
            inventory.remove(info.getEntity());
        }
        inventory.set(getMOR(), "error", fault);
        inventory.set(getMOR(), "state", HttpNfcLeaseState.ERROR);
    }

    private void assertReady() throws RuntimeFault {
        if (getState() != HttpNfcLeaseState.READY) {
            throw new RuntimeFault("The lease is not ready (" + getState() + ").");
        }
    }
}
