/*
 * Looks up the id of the transporter host deployed on a physical machine. It follows
 * TransporterHost to PhysicalDeploymentInfo to PhysicalMachine and matches the machine either by
 * id or by hostname. Both queries are read-only and cacheable, and both need a Hibernate session
 * bound to the current context, such as a surrounding transaction.
 */
package com.company.product.hypervisors.physical.transporter.core;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PhysicalTransporterHostDao {

    @Autowired
    private SessionFactory sessionFactory;

    public Long getTransporterIdByPhysicalMachineId(Long pmId) {
        Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT th.id " +
                        "FROM TransporterHost th " +
                        "WHERE th.physicalDeploymentInfo.id IN " +
                            "(SELECT pdi.id " +
                            "FROM PhysicalDeploymentInfo pdi " +
                            "WHERE pdi.physicalMachine.id = :pmId) ")
                .setParameter("pmId", pmId)
                .setReadOnly(true)
                .setCacheable(true);
        List result = query.list();
        // When several hosts match, only the first row is returned; the query sets no ordering. No
        // match gives null.
        return result.isEmpty() ? null : (Long) result.get(0);
    }

    /**
     * The hostname must equal the machine's hostnameOrIp exactly.
     */
    public Long getTransporterIdByPhysicalMachineHostname(String hostname) {
        Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT th.id " +
                        "FROM TransporterHost th " +
                        "WHERE th.physicalDeploymentInfo.id IN " +
                            "(SELECT pdi.id " +
                            "FROM PhysicalDeploymentInfo pdi " +
                            "WHERE pdi.physicalMachine.hostnameOrIp = :hostname) ")
                .setParameter("hostname", hostname)
                .setReadOnly(true)
                .setCacheable(true);
        List result = query.list();
        return result.isEmpty() ? null : (Long) result.get(0);
    }
}
