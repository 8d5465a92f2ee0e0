/*
 * Holds the inputs of a request to power a virtual machine on or off, built on the
 * volatile-object-aware request base. The caller's on/off flag is translated into a POWER_STATE
 * value once, in the full constructor, and the two-argument constructor funnels into it with
 * defaults. There are no setters, so every value is fixed at construction and read back unchanged
 * through the getters.
 */
package com.company.product.services.hypervisor.core.call;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.VolatileObjectAwareRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;

//==========================================================================
public class ChangeVmPowerStateRequest extends VolatileObjectAwareRequest
{
    // Instance members.
    private VirtualMachine virtualMachine;
    private VmSummaryProvider.POWER_STATE targetPowerState;
    private boolean initiateOnly;
    private ProgressListener progressListener;

    //-----------------------------------------------------------------------
    public ChangeVmPowerStateRequest(VirtualMachine virtualMachine, boolean powerOn, boolean initiateOnly, @N
        ProgressListener progressListener)
    {
        this.virtualMachine = virtualMachine;
        // Only ON or OFF can result here; for example powerOn=false yields POWER_STATE.OFF, so no
        // other state of the enum is ever requested through this class.
        targetPowerState = powerOn ? VmSummaryProvider.POWER_STATE.ON : VmSummaryProvider.POWER_STATE.OFF;
        this.initiateOnly = initiateOnly;
        this.progressListener = progressListener;
    }

    //-----------------------------------------------------------------------
    public ChangeVmPowerStateRequest(VirtualMachine virtualMachine, boolean powerOn)
    {
        // Defaults: initiateOnly is false and no progress listener is attached, so
        // getProgressListener returns null for requests built this way.
        this(virtualMachine, powerOn, false, null);
    }

    //-----------------------------------------------------------------------
    public VirtualMachine getVirtualMachine()
    {
        return virtualMachine;
    }

    //-----------------------------------------------------------------------
    public VmSummaryProvider.POWER_STATE getTargetPowerState()
    {
        return targetPowerState;
    }

    //-----------------------------------------------------------------------
    public boolean isInitiateOnly()
    {
        return initiateOnly;
    }

    //-----------------------------------------------------------------------
    public ProgressListener getProgressListener()
    {
        return progressListener;
    }

}
//==========================================================================
