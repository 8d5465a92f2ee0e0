/*
 * Decides whether inventory objects are assigned to a tenant by checking for a non-null master
 * tenant VID. Discovery items, hosts and VMs are first checked at run time for CanAssignToTenant,
 * and those that don't implement it count as unassigned. Datastores, transporter hosts and
 * repositories are read directly.
 */
package com.company.product.services.inventory.core;

import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class MultiTenantUtils {
    /**
     * Returns null both for items that cannot be assigned and for assignable items that are
     * unassigned. Use isDiscoveryItemSupportAssign to tell these apart.
     */
    public static String getMasterVid(DiscoveryItem di) {
        return CanAssignToTenant.class.isAssignableFrom(di.getClass()) ? ((CanAssignToTenant) di).getMasterTenantVid() : null;
    }

    public static boolean isDiscoveryItemSupportAssign(Class clazz) {
        return CanAssignToTenant.class.isAssignableFrom(clazz);
    }

    public static boolean isAssignedDiscoveryItem(DiscoveryItem di) {
        return CanAssignToTenant.class.isAssignableFrom(di.getClass())
                && ((CanAssignToTenant) di).getMasterTenantVid() != null;
    }

    public static boolean isAssignedHost(VirtualHost host) {
        return CanAssignToTenant.class.isAssignableFrom(host.getClass())
                && ((CanAssignToTenant) host).getMasterTenantVid() != null;
    }

    /**
     * Any item that is not a VirtualMachine, null included, yields false.
     */
    public static boolean isAssignedVirtualMachine(SourceItem item) {
        if (item instanceof VirtualMachine) {
            VirtualMachine vm = (VirtualMachine) item;
            return CanAssignToTenant.class.isAssignableFrom(vm.getClass())
                    && ((CanAssignToTenant) vm).getMasterTenantVid() != null;
        }
        return false;
    }

    public static boolean isAssignedDatastore(Datastore datastore) {
        return datastore.getMasterTenantVid() != null;
    }

    public static boolean isAssignedTransporter(TransporterHost transporterHost) {
        return transporterHost.getMasterTenantVid() != null;
    }

    public static boolean isAssignedRepository(BackupRepository backupRepository) {
        return backupRepository.getMasterTenantVid() != null;
    }
}
