/*
 * Runs read-only Hibernate queries for the protection report. One narrows a set of machine vids to
 * those covered by given jobs, and the other pairs machines with their ESX host and its socket
 * count. Each call runs in its own read-only transaction, and null or empty input returns an empty
 * list without querying.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.dao;

import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringReportProtectionHostDto;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Queries the protection report needs over the jobs and the VMware inventory.
 */
@Repository
public class MonitoringReportDao {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Of the given machines, those that a job of the given ones protects.
     */
    @Transactional(readOnly = true)
    public List<String> getProtectedVmVids(List<Long> jobIds, List<String> vmVids) {
        // Returning early means the query never runs with an empty in list.
        if (jobIds == null || jobIds.isEmpty() || vmVids == null || vmVids.isEmpty()) {
            return Collections.emptyList();
        }
        // Distinct collapses a machine protected by several jobs into one row: if jobs 1 and 2
        // both hold vm-7, the result has vm-7 once. The result is always a subset of vmVids.
        return sessionFactory.getCurrentSession()
                .createQuery("select distinct jo.sourceVid from JobObject jo where jo.job.id in (:jobIds) and jo.sourceVid in (:vmVids)",
                        String.class)
                .setParameterList("jobIds", jobIds)
                .setParameterList("vmVids", vmVids)
                .list();
    }

    /**
     * Each of the given machines with the host it runs on and the sockets of that host; machines without a host are
     * left out.
     */
    @Transactional(readOnly = true)
    public List<MonitoringReportProtectionHostDto> getHostAllocationLicenses(List<Long> vmIds) {
        List<MonitoringReportProtectionHostDto> result = new ArrayList<>();
        // Unlike the other query, this returns a new mutable list on empty input.
        if (vmIds == null || vmIds.isEmpty()) {
            return result;
        }
        // Rows come back sorted by machine name, and ids with no matching machine yield no row.
        List<VirtualMachine> vms = sessionFactory.getCurrentSession()
                .createQuery("from VmwareVirtualMachine vm where vm.id in (:vmIds) order by vm.name", VirtualMachine.class)
                .setParameterList("vmIds", vmIds)
                .list();
        for (VirtualMachine vm : vms) {
            EsxHost host = vm.getHost();
            // Two machines on the same host give two rows that repeat that host's name and socket
            // count.
            if (host != null) {
                result.add(new MonitoringReportProtectionHostDto()
                        .setHostName(host.getName())
                        .setHostVid(InventoryTypeService.toVid(host))
                        .setVmName(vm.getName())
                        .setVmVid(InventoryTypeService.toVid(vm))
                        .setSocketCount(host.getSocketCount()));
            }
        }
        return result;
    }
}
