/*
 * Counts discovery items through the Hibernate session bound to the current context, so callers
 * need an open session, normally inside a transaction.
 */
package com.company.product.hypervisors.physical.discovery.core.dao;

import com.company.product.hypervisors.physical.discovery.core.model.StateInfo;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Data access class for PhysicalDiscoveryItem.
 *
 */
@Repository
public class PhysicalDiscoveryDao {

    @Autowired
    protected SessionFactory sessionFactory;

    public long getDiscoveredItemCount() {
        // Items whose change status is CREATE_PENDING are left out; in SQL a != test against a
        // null status is not true, so those rows are left out too.
        final String hql =
                "SELECT COUNT(*) FROM PhysicalDiscoveryItem di WHERE di.stateInfo.changeStatus != :changeStatus";
        Query query =
                sessionFactory.getCurrentSession().createQuery(hql).setParameter("changeStatus", StateInfo.CHANGE_STATUS.CREATE_PENDING)
                        .setReadOnly(true).setCacheable(true);
        @SuppressWarnings("unchecked")
        List<Long> result = query.list();
        // COUNT(*) yields one row, so the empty branch is only a guard that returns 0; the Long is
        // unboxed on return.
        return result.isEmpty() ? 0 : result.get(0);
    }

}
