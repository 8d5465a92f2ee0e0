/*
 * Counts physical discovery items that have unseen error alarms, using one native SQL query in a
 * read-only transaction. The query joins events to discovery items and keeps undismissed
 * error-severity alarms that are not bound to a job and were added after the item was last viewed.
 * It then groups them per item. The number of grouped rows is returned, so three alarms on one
 * item and one alarm on another give 2.
 */
package com.company.product.hypervisors.physical.notification;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.util.logging.Alerter;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class PhysicalNotificationDao {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Transactional(readOnly = true)
    public int countFailed() {
        try {
            StringBuilder sqlQueryBuilder = new StringBuilder();
            sqlQueryBuilder.append(" select di.id, count(e.id)");
            sqlQueryBuilder.append(" from events as e, physical_DiscoveryItems as di");
            sqlQueryBuilder.append(" where e.lparam = di.id");
            sqlQueryBuilder.append(" and e.jobId is null");
            sqlQueryBuilder.append(" and e.rParam = :rParam");
            sqlQueryBuilder.append(" and e.dismissed = :dismissed");
            sqlQueryBuilder.append(" and e.type = :type");
            sqlQueryBuilder.append(" and e.severity = :severity");
            // A null viewed time is treated as 0, so an item that was never viewed counts all of
            // its matching alarms.
            sqlQueryBuilder.append(" and e.added > (case when di.viewed is null then 0 else di.viewed end)");
            sqlQueryBuilder.append(" group by di.id");
            sqlQueryBuilder.append(" having count(e.id) > 0");

            @SuppressWarnings("unchecked")
            Query<Object[]> sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(sqlQueryBuilder.toString());
            sqlQuery.setParameter("rParam", PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM.getTypeUuid());
            sqlQuery.setParameter("dismissed", false);
            // Type and severity are bound as enum ordinals, so the stored columns must hold those
            // ordinals; reordering either enum changes which events match.
            sqlQuery.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());
            sqlQuery.setParameter("severity", PlatformEventConstants.SEVERITY.ERROR.ordinal());
            return sqlQuery.list().size();
        } catch (Throwable err) {
            // Any Throwable, such as a missing current session or an SQL error, yields 0, so
            // callers never receive an exception from this method.
            return 0;
        }
    }

}
