/*
 * Counts backup repositories that have unseen error alarms, to use as a notification count. One
 * native SQL query joins events to repositories. It keeps undismissed error alarms that have no
 * job, belong to the repository resource type and were added after the repository was last viewed,
 * then groups them per repository. The number of result rows is the count.
 */
package com.company.product.services.backup.core.notification;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.util.logging.Alerter;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class RepositoryNotificationDao {
	
	@Autowired
	private SessionFactory sessionFactory;
	
	@Autowired
	@Qualifier("AlerterBackup")
	private Alerter alerter;
	
	@Transactional(readOnly = true)
	public int countFailed() {
		try {
			StringBuilder sqlQueryBuilder = new StringBuilder();
			
			sqlQueryBuilder.append(" select br.id, count(e.id)");
			sqlQueryBuilder.append(" from events as e, BackupRepositories as br");
			sqlQueryBuilder.append(" where e.lparam = br.id");
			sqlQueryBuilder.append(" and e.jobId is null"); 
			sqlQueryBuilder.append(" and e.rParam = :rParam");
			sqlQueryBuilder.append(" and e.dismissed = :dismissed");
			sqlQueryBuilder.append(" and e.type = :type");
			sqlQueryBuilder.append(" and e.severity = :severity");
			// A repository that was never viewed has viewed null and is compared as 0, so every
			// matching alarm for it counts.
			sqlQueryBuilder.append(" and e.added > (case when br.viewed is null then 0 else br.viewed end)");
			
			// @formatter:off
			sqlQueryBuilder.append(" group by br.id");
			sqlQueryBuilder.append(" having count(e.id) > 0");
			// @formatter:on
			
			Query sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(sqlQueryBuilder.toString());
			
			sqlQuery.setParameter("rParam", ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid());
			sqlQuery.setParameter("dismissed", false);
			// Type and severity are matched by enum ordinal, so reordering those enum constants
			// changes which rows match.
			sqlQuery.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());
			sqlQuery.setParameter("severity", PlatformEventConstants.SEVERITY.ERROR.ordinal());
			
			// Each row is one repository, so two repositories with 5 and 1 new alarms give 2, not
			// 6.
			return sqlQuery.list().size();
		} catch (Throwable t) {
			// Any failure in building or running the query reports zero instead of propagating.
			return 0;
		}
	}	 
}
