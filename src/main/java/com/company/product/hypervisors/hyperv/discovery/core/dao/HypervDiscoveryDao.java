/*
 * Counts HypervDiscoveryItem rows whose stateInfo.changeStatus is not CREATE_PENDING, using one
 * read-only, cacheable query on the current Hibernate session.
 */
package com.company.product.hypervisors.hyperv.discovery.core.dao;

import com.company.product.hypervisors.hyperv.discovery.core.model.StateInfo;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class HypervDiscoveryDao {
    @Autowired
    protected
    SessionFactory sessionFactory;

    public long getDiscoveredItemCount() {
        // Rows with a null changeStatus are also excluded, since an SQL inequality against null is
        // never true.
        Query query = sessionFactory.getCurrentSession().createQuery("SELECT COUNT(*) FROM HypervDiscoveryItem di WHERE di.stateInfo.changeStatus != :changeStatus")
                .setParameter("changeStatus", StateInfo.CHANGE_STATUS.CREATE_PENDING)
                .setReadOnly(true)
                .setCacheable(true);

        List result = query.list();

        // COUNT(*) yields a single Long row, and the empty check falls back to 0 if no row is
        // returned.
        return result.isEmpty() ? 0 : (Long) result.get(0);
    }
}
