/*
 * Counts discovery items through Hibernate, leaving out those whose state info still marks
 * creation as pending. The single method runs a read-only, cacheable HQL count query on the
 * session bound to the current context, so it needs such a session to exist when called.
 */
package com.company.product.hypervisors.nimble.discovery.core.dao;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class HpeNimbleDiscoveryDao {
    @Autowired
    private SessionFactory sessionFactory;
    
    /**
     * Returns the count of discovery items that are created.
     */
    public long getDiscoveredItemCount() {
        Query query = sessionFactory.getCurrentSession()
                                    .createQuery("SELECT COUNT(*) FROM HpeNimbleDiscoveryItem di WHERE di.stateInfo.changeStatus != :changeStatus")
                                    .setParameter("changeStatus", HpeNimbleStateInfo.CHANGE_STATUS.CREATE_PENDING)
                                    .setReadOnly(true)
                                    .setCacheable(true);
        
        List<?> result = query.list();
        
        // COUNT(*) yields one row, but an empty list falls back to 0 rather than failing on
        // get(0); the row value is cast to Long, the type Hibernate returns for COUNT.
        return result.isEmpty() ? 0L : (Long) result.get(0);
    }
}
