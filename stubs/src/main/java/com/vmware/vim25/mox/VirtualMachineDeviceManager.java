/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25.mox;

import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper for the devices of one virtual machine.
 */
public class VirtualMachineDeviceManager {

    /**
     * Units on a SCSI controller; unit 7 is the controller itself.
     */
    private static final int SCSI_UNITS = 15;
    private static final int MAX_SCSI_BUS = 4;

    private final VirtualMachine vm;

    public VirtualMachineDeviceManager(VirtualMachine vm) {
        this.vm = vm;
    }

    /**
     * Free units left on the SCSI controllers of the machine.
     */
    public int getAvailableDeviceCountForScsiControllers() {
        int free = 0;
        for (VirtualDevice device : devices()) {
            if (device instanceof VirtualSCSIController) {
                int[] attached = ((VirtualSCSIController) device).getDevice();
                free += SCSI_UNITS - (attached == null ? 0 : attached.length);
            }
        }
        return free;
    }

    /**
     * Adds count controllers shaped like the template, on free bus numbers, with keys after maxKey.
     */
    public void addScsiControllers(int maxKey, List<Integer> usedBus, int count, VirtualSCSIController template)
            throws RuntimeFault, InterruptedException {
        List<VirtualDeviceConfigSpec> specs = new ArrayList<>();
        List<Integer> used = new ArrayList<>(usedBus);
        int key = maxKey;
        for (int i = 0; i < count; i++) {
            int bus = 0;
            while (used.contains(bus)) {
                bus++;
            }
            if (bus >= MAX_SCSI_BUS) {
                throw new RuntimeFault("No free SCSI bus number is left on " + vm.getName());
            }
            used.add(bus);
            VirtualSCSIController controller = new VirtualSCSIController();
            controller.setKey(++key);
            controller.setBusNumber(bus);
            controller.setDevice(new int[0]);
            controller.setSharedBus(template == null ? null : template.getSharedBus());
            VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
            spec.setOperation(VirtualDeviceConfigSpecOperation.ADD);
            spec.setDevice(controller);
            specs.add(spec);
        }
        VirtualMachineConfigSpec configSpec = new VirtualMachineConfigSpec();
        configSpec.setDeviceChange(specs.toArray(new VirtualDeviceConfigSpec[0]));
        Task task = vm.reconfigVM_Task(configSpec);
        if (!TaskInfoState.SUCCESS.value().equals(task.waitForTask())) {
            throw new RuntimeFault(task.getTaskInfo().getError().getLocalizedMessage());
        }
    }

    private VirtualDevice[] devices() {
        if (vm.getConfig() == null || vm.getConfig().getHardware() == null || vm.getConfig().getHardware().getDevice() == null) {
            return new VirtualDevice[0];
        }
        return vm.getConfig().getHardware().getDevice();
    }
}
