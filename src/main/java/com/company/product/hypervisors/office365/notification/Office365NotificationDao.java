/*
 * Counts the Office 365 discovery items that have unseen error alarms. A native SQL query joins
 * events to discovery items and groups the matches by item, and the method returns the number of
 * returned rows. Any failure yields 0, so callers cannot tell an error apart from no failures.
 */
package com.company.product.hypervisors.office365.notification;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.util.logging.Alerter;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class Office365NotificationDao {

	@Autowired
	private SessionFactory sessionFactory;
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;
	
	@Transactional(readOnly = true)
	public int countFailed() {
		try {
			StringBuilder sqlQueryBuilder = new StringBuilder();
			// Each returned row is one discovery item; the count column only serves the having
			// filter and is never read.
			sqlQueryBuilder.append(" select di.id, count(e.id)");
			sqlQueryBuilder.append(" from events as e, office365_DiscoveryItems as di");
			sqlQueryBuilder.append(" where e.lparam = di.id");
			sqlQueryBuilder.append(" and e.jobId is null");
			sqlQueryBuilder.append(" and e.rParam = :rParam");
			sqlQueryBuilder.append(" and e.dismissed = :dismissed");
			sqlQueryBuilder.append(" and e.type = :type");
			sqlQueryBuilder.append(" and e.severity = :severity");
			// Only events added after the item's viewed mark count; a null mark is treated as 0,
			// so every matching event counts.
			sqlQueryBuilder.append(" and e.added > (case when di.viewed is null then 0 else di.viewed end)");
			sqlQueryBuilder.append(" group by di.id");
			sqlQueryBuilder.append(" having count(e.id) > 0");
			@SuppressWarnings("deprecation")
			Query sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(sqlQueryBuilder.toString());
			sqlQuery.setParameter("rParam", Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM.getTypeUuid());
			sqlQuery.setParameter("dismissed", false);
			// Event type and severity are bound as enum ordinals.
			sqlQuery.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());
			sqlQuery.setParameter("severity", PlatformEventConstants.SEVERITY.ERROR.ordinal());
			return sqlQuery.list().size();
		} catch (Throwable t) {
			return 0;
		}
	}
}
