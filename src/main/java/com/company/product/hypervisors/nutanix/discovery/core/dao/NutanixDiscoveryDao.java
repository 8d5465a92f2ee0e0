/*
 * Spring repository that counts discovery items through the Hibernate session bound to the current
 * context, which must exist when the method runs.
 */
package com.company.product.hypervisors.nutanix.discovery.core.dao;

import com.company.product.hypervisors.nutanix.discovery.core.model.StateInfo;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class NutanixDiscoveryDao {

	@Autowired
	protected SessionFactory sessionFactory;

	/**
	 * Counts items whose change status is anything but CREATE_PENDING; the query is read-only and
	 * cacheable, and COUNT yields one Long row, with 0 returned if the list is empty.
	 */
	public long getDiscoveredItemCount() {
		Query query = sessionFactory.getCurrentSession()
				.createQuery("SELECT COUNT(*) FROM NutanixDiscoveryItem di WHERE di.stateInfo.changeStatus != :changeStatus")
				.setParameter("changeStatus", StateInfo.CHANGE_STATUS.CREATE_PENDING).setReadOnly(true).setCacheable(true);

		List result = query.list();
		return result.isEmpty() ? 0 : (Long) result.get(0);
	}
}
