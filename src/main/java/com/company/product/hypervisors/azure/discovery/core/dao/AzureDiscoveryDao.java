/*
 * Spring repository that counts discovery items through Hibernate's current session.
 * getCurrentSession needs a session bound to the current context, usually by an active
 * transaction, when the method is called.
 */
package com.company.product.hypervisors.azure.discovery.core.dao;

import com.company.product.hypervisors.azure.discovery.core.model.StateInfo;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class AzureDiscoveryDao {
    private SessionFactory sessionFactory;

    public AzureDiscoveryDao(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public long getDiscoveredItemCount() {

        // Leaves out items whose change status is CREATE_PENDING; the read-only and cacheable
        // flags let repeated counts come from the query cache when it is enabled.
        Query query = sessionFactory.getCurrentSession().createQuery("SELECT COUNT(*) FROM AzureDiscoveryItem di WHERE di.stateInfo.changeStatus != :changeStatus")
                .setParameter("changeStatus", StateInfo.CHANGE_STATUS.CREATE_PENDING)
                .setReadOnly(true).setCacheable(true);
        List result = query.list();
        // HQL COUNT yields one Long row; the empty-list check falls back to 0 instead of indexing
        // into nothing.
        return (result.isEmpty())? 0:(Long) result.get(0);
    }
}
