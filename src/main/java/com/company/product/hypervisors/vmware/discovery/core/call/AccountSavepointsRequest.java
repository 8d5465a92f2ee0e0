/*
 * Carries a VirtualMachine model, an array of savepoint uuids and an optional add date in an
 * AsyncSupportedRequest. Each value is set in a constructor and is only read afterwards through
 * getters. The array is stored by reference, so later changes the caller makes to it show through
 * getSavepointUuids.
 */
package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.core.request.AsyncSupportedRequest;

import org.joda.time.DateTime;

public class AccountSavepointsRequest extends AsyncSupportedRequest {
    private VirtualMachine vm;
    private String[] savepointUuids;
    /**
     * Stays null when the two-argument constructor is used, so readers must allow for a missing
     * date.
     */
    private DateTime savepointAddDate;

    public AccountSavepointsRequest(VirtualMachine vm, String[] savepointUuids) {
        this.vm = vm;
        this.savepointUuids = savepointUuids;
    }

    public AccountSavepointsRequest(VirtualMachine vm, String[] savepointUuids, DateTime savepointAddDate) {
        this.vm = vm;
        this.savepointUuids = savepointUuids;
        this.savepointAddDate = savepointAddDate;
    }

    public VirtualMachine getVm() {
        return vm;
    }

    public String[] getSavepointUuids() {
        return savepointUuids;
    }

    public DateTime getSavepointAddDate() {
        return savepointAddDate;
    }
}
