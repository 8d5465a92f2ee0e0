/*
 * Counts discovery items through Hibernate's current session, so a session must already be bound
 * when it is called.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.dao;

import com.company.product.hypervisors.oraclerman.discovery.core.model.StateInfo;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class OracleRmanDiscoveryDao {

	@Autowired
	protected SessionFactory sessionFactory;

	public long getDiscoveredItemCount() {
		// Counts items whose changeStatus is anything other than CREATE_PENDING. Rows with a null
		// status also drop out, because != never matches null in SQL.
		Query query = sessionFactory.getCurrentSession().
				createQuery("SELECT COUNT(*) FROM OracleRmanDiscoveryItem di WHERE di.stateInfo.changeStatus != :changeStatus").setParameter("changeStatus", StateInfo.CHANGE_STATUS.CREATE_PENDING).setReadOnly(true).setCacheable(true);
		List list = query.list();
		// COUNT(*) returns a single Long row, so the first element is the count; an empty list
		// yields 0.
		return list.isEmpty() ? 0 : (long) list.get(0);
	}

}
