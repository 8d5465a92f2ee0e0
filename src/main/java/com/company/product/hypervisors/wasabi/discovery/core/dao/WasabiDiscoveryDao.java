/*
 * Spring repository that counts stored WasabiDiscoveryItem rows through the current Hibernate
 * session, leaving out items whose state info still has change status CREATE_PENDING.
 */
package com.company.product.hypervisors.wasabi.discovery.core.dao;

import com.company.product.hypervisors.wasabi.discovery.core.model.StateInfo;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class WasabiDiscoveryDao {
    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Needs a session bound to the current context, as getCurrentSession does. COUNT(*) yields one
     * Long, and the empty check returns 0 instead of failing on get(0). Being cacheable, the
     * result may be served from the query cache.
     */
    public long getDiscoveredItemCount() {
        @SuppressWarnings("unchecked")
        Query query = sessionFactory
            .getCurrentSession()
            .createQuery("SELECT COUNT(*) FROM WasabiDiscoveryItem di WHERE di.stateInfo.changeStatus != :changeStatus")
            .setParameter("changeStatus", StateInfo.CHANGE_STATUS.CREATE_PENDING)
            .setReadOnly(true)
            .setCacheable(true);
        List<Long> result = query.list();
        return result.isEmpty() ? 0 : result.get(0);
    }
}
