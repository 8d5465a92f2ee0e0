/*
 * Describes one snapshot operation on a virtual machine: which SNAPSHOT_ACTION to perform, on
 * which machine, and optionally on which snapshot and with what description. Three constructors
 * cover the cases with and without a snapshot id and description; the shorter forms leave the
 * omitted fields null. Nothing is changed after construction, as there are no setters.
 */
package com.company.product.services.hypervisor.core.call;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;

//==========================================================================
public class DoVmSnapshotActionRequest
{
    //-----------------------------------------------------------------------
    public enum SNAPSHOT_ACTION
    {
        /**
         * Five actions; which of the id and description fields are filled depends on the
         * constructor used, not on the action itself.
         */
        CREATE,
        REVERT,
        DESTROY,
        CREATE_VOLATILE_OBJECT,
        REPORT_VOLATILE_OBJECT_REMOVAL
    }

    // Instance members.
    private SNAPSHOT_ACTION action;
    private VirtualMachine virtualMachine;
    private String snapshotId;
    private String snapshotDescription;

    //-----------------------------------------------------------------------
    public DoVmSnapshotActionRequest(SNAPSHOT_ACTION action, VirtualMachine virtualMachine, String snapshotId, String snapshotDescription)
    {
        this.action = action;
        this.virtualMachine = virtualMachine;
        this.snapshotId = snapshotId;
        this.snapshotDescription = snapshotDescription;
    }

    //-----------------------------------------------------------------------
    public DoVmSnapshotActionRequest(SNAPSHOT_ACTION action, VirtualMachine virtualMachine, String snapshotId)
    {
        // Leaves snapshotDescription null, so getSnapshotDescription returns null for requests
        // built this way.
        this(action, virtualMachine, snapshotId, null);
    }

    //-----------------------------------------------------------------------
    public DoVmSnapshotActionRequest(SNAPSHOT_ACTION action, VirtualMachine virtualMachine)
    {
        // Assigns the two fields directly rather than delegating, leaving both snapshotId and
        // snapshotDescription null.
        this.action = action;
        this.virtualMachine = virtualMachine;
    }

    //-----------------------------------------------------------------------
    public SNAPSHOT_ACTION getAction()
    {
        return action;
    }

    //-----------------------------------------------------------------------
    public VirtualMachine getVirtualMachine()
    {
        return virtualMachine;
    }

    //-----------------------------------------------------------------------
    public String getSnapshotId()
    {
        return snapshotId;
    }

    //-----------------------------------------------------------------------
    public String getSnapshotDescription()
    {
        return snapshotDescription;
    }
}
//==========================================================================
