/*
 * Counts AWS discovery items through the current Hibernate session, leaving out any whose change
 * status is CREATE_PENDING.
 */
package com.company.product.hypervisors.aws.discovery.core.dao;

import com.company.product.hypervisors.aws.discovery.core.model.StateInfo;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class AwsDiscoveryDao {

    @Autowired
    protected SessionFactory sessionFactory;

    public long getDiscoveredItemCount() {
        // Read-only and cacheable, so a repeated count may come from Hibernate's query cache.
        // Items with a null changeStatus are also left out, because a SQL comparison with null is
        // never true.
        Query query = sessionFactory.getCurrentSession().createQuery(
                "SELECT COUNT(*) FROM AwsDiscoveryItem di WHERE di.stateInfo.changeStatus != :changeStatus"
        ).setParameter("changeStatus", StateInfo.CHANGE_STATUS.CREATE_PENDING)
                .setReadOnly(true).setCacheable(true);
        List result = query.list();
        // COUNT(*) yields one Long row; an empty list falls back to 0.
        return result.isEmpty() ? 0 : (Long)result.get(0);
    }
}
