/*
 * Carries a virtual machine, an array of savepoint UUID strings and a date, all fixed by the
 * constructor and only read back, on top of the AsyncSupportedRequest base.
 */
package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.request.AsyncSupportedRequest;

import org.joda.time.DateTime;

public class AccountSavepointsRequest extends AsyncSupportedRequest {
    private VirtualMachine vm;
    private String[] savepointUuids;
    private DateTime savepointAddDate;

    public AccountSavepointsRequest(VirtualMachine vm, String[] savepointUuids,
                                    @N DateTime savepointAddDate) {
        this.vm = vm;
        this.savepointUuids = savepointUuids;
        this.savepointAddDate = savepointAddDate;
    }

    public VirtualMachine getVm() {
        return vm;
    }

    public String[] getSavepointUuids() {
        // Returns the array given to the constructor, not a copy, so element edits show through to
        // every holder.
        return savepointUuids;
    }

    public DateTime getSavepointAddDate() {
        return savepointAddDate;
    }
}
