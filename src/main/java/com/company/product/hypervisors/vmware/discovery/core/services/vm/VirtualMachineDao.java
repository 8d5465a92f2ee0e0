/*
 * Counts and lists VMware VM rows through the current Hibernate session, so callers must run
 * inside an open session. countVmTypes turns a list of inventory vids into ids and runs two HQL
 * counts, one for templates and one for other VMs. getVmMastertenantVids reads master tenant vids
 * per host through native SQL.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.vm;

import com.company.product.hypervisors.vmware.discovery.core.services.call.CountVmTypesResponse;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class VirtualMachineDao {

    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Two separate queries fill the response, VMs first and templates second, each matching the
     * same ids.
     */
    public CountVmTypesResponse countVmTypes(List<String> vidList) {
        return new CountVmTypesResponse(getVmCount(vidList), getVmTemplateCount(vidList));
    }

    private int getVmTemplateCount(List<String> vidList) {
        Query query = sessionFactory.getCurrentSession().createQuery("SELECT COUNT(*) FROM VmwareVirtualMachine vm WHERE vm.isTemplate = true AND vm.id IN (:idList)")
                .setParameter("idList", InventoryTypeService.getIdFromVid(vidList)).setReadOnly(true).setCacheable(true);
        List result = query.list();
        // COUNT comes back as a Long; an empty result counts as 0, and toIntExact throws
        // ArithmeticException if the count exceeds the int range.
        return Math.toIntExact(result.isEmpty() ? 0 : ((Long) result.get(0)).longValue());
    }

    private int getVmCount(List<String> vidList) {
        // Counts the rows whose isTemplate is false or compared with null, that is, not flagged as
        // templates.
        Query query = sessionFactory.getCurrentSession().createQuery("SELECT COUNT(*) FROM VmwareVirtualMachine vm WHERE (vm.isTemplate = false OR vm.isTemplate = null) AND vm.id IN (:idList)")
                .setParameter("idList", InventoryTypeService.getIdFromVid(vidList)).setReadOnly(true).setCacheable(true);
        List result = query.list();
        return Math.toIntExact(result.isEmpty() ? 0 : ((Long) result.get(0)).longValue());
    }

    /**
     * Without DISTINCT, one value is returned per matching VM row, so VMs sharing a tenant give
     * repeated vids.
     */
    public List<String> getVmMastertenantVids(List<Long> hostIds) {
        // Returns the non-null masterTenantVid of the VMs on the given hosts.
        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery("SELECT vm.masterTenantVid FROM VMWARE_VIRTUALMACHINES vm WHERE vm.esxHostId IN (:hostIds) AND vm.masterTenantVid IS NOT null")
                .setParameterList("hostIds" ,hostIds);
        return nativeQuery.list();
    }
}
