/*
 * Counts Office 365 discovery items that are past the create-pending stage, using the Hibernate
 * session bound to the current context. The repository holds no state of its own beyond the
 * injected session factory.
 */
package com.company.product.hypervisors.office365.discovery.core.dao;

import com.company.product.hypervisors.office365.discovery.core.model.StateInfo;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class Office365DiscoveryDao {

    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Needs a Hibernate session bound to the caller's current context, such as one opened by a
     * surrounding transaction; otherwise getCurrentSession fails.
     */
    public long getDiscoveredItemCount() {
        // Excludes only rows whose change status is CREATE_PENDING. Read-only and cacheable mark
        // the count as a lookup that writes nothing back.
        Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT COUNT(*) FROM Office365DiscoveryItem di WHERE di.stateInfo.changeStatus != :changeStatus")
                .setParameter("changeStatus", StateInfo.CHANGE_STATUS.CREATE_PENDING)
                .setReadOnly(true)
                .setCacheable(true);
        List result = query.list();
        // COUNT yields a single Long row; an empty list falls back to 0 rather than failing on
        // get(0).
        return result.isEmpty() ? 0 : (Long) result.get(0);
    }
}
