/*
 * Counts discovery items with a Hibernate query on the current session, leaving out items whose
 * change status is CREATE_PENDING; the session factory comes in through the constructor.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.dao;

import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleStateInfo;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;

//Custom Hibernate driven DAO (Data Access Object) to query discovery items directly from database
@Repository
public class S3CompatibleDiscoveryDao {

    private final SessionFactory sessionFactory;

    public long getDiscoveredItemCount() {
        // getCurrentSession needs a session already bound to the calling context, otherwise
        // Hibernate throws; the query is marked read-only and cacheable.
        Query query = sessionFactory.getCurrentSession().createQuery("SELECT COUNT(*) FROM S3CompatibleDiscoveryItem di WHERE di.stateInfo.changeStatus != :changeStatus")
                .setParameter("changeStatus", S3CompatibleStateInfo.CHANGE_STATUS.CREATE_PENDING)
                .setReadOnly(true)
                .setCacheable(true);
        List result = query.list();

        // COUNT(*) gives one row, which is unboxed to long; if the list comes back empty, the
        // method returns 0 instead of failing on get(0).
        return result.isEmpty() ? 0 : (long) result.get(0);
    }

    public S3CompatibleDiscoveryDao(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

}
