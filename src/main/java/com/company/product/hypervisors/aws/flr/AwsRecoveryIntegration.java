/*
 * Finds the EC2 instance that a savepoint belongs to during item-level recovery, by looking up
 * instances whose name equals the savepoint name. Each attempt is logged through the FLR alerter,
 * and any failure is rethrown as an ItemRecoveryServiceException.
 */
package com.company.product.hypervisors.aws.flr;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.integration.HypervisorRecoveryIntegration;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class AwsRecoveryIntegration implements HypervisorRecoveryIntegration
{
    @Autowired
    private Ec2InstanceService ec2InstanceService;

    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;


    /**
     * Returns null unless exactly one instance matches, so an ambiguous or unknown name never
     * picks an arbitrary instance.
     */
    @Override
    public VirtualMachine detectSourceVm(Savepoint savepoint) throws ItemRecoveryServiceException
    {
        try
        {
            Ec2Instance vm = null;
            // the savepoint name holds the instance name
            String uuid = savepoint.getName();
            if (uuid != null)
            {
                List<Ec2Instance> vmList = ec2InstanceService.getByName(uuid);
                // For example, zero matches or three matches both leave vm null. The three-match
                // case is also reported on the next line together with the count.
                if (vmList.size() == 1) vm = vmList.get(0);

                if (vmList.size() > 1)
                    alerter.l7info("services.rts.detect.vm.duplicates", savepoint.getId(), vmList.size());
            }

            // This line runs for every call, including a null name or no match, so each detection
            // is logged with nulls in place of the instance fields.
            alerter.l7info("services.rts.detect.vm", savepoint.getId(), uuid,
                vm == null ? null : InventoryTypeService.toVid(vm),
                vm == null ? null : vm.getName(),
                vm == null ? null : vm.getPowerState(),
                vm == null ? null : vm.getCondition());
            return vm;
        }
        catch (Throwable t)
        {
            // Any failure, including a runtime error from the lookup, reaches the caller only as
            // the checked recovery exception.
            throw new ItemRecoveryServiceException(t);
        }
    }
}
