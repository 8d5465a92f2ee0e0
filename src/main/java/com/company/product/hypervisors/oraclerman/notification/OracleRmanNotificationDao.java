/*
 * Counts Oracle RMAN discovery items that carry unread, undismissed error alarms. A native SQL
 * query joins events to discovery items through the event's lparam and keeps only events with no
 * job id. The rParam must equal the discovery item type uuid, and the type must be ALARM with
 * severity ERROR.
 */
package com.company.product.hypervisors.oraclerman.notification;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.util.logging.Alerter;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class OracleRmanNotificationDao {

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
            sqlQueryBuilder.append(" from events as e, oraclerman_DiscoveryItems as di");
            sqlQueryBuilder.append(" where e.lparam = di.id");
            sqlQueryBuilder.append(" and e.jobId is null");
            sqlQueryBuilder.append(" and e.rParam = :rParam");
            sqlQueryBuilder.append(" and e.dismissed = :dismissed");
            sqlQueryBuilder.append(" and e.type = :type");
            sqlQueryBuilder.append(" and e.severity = :severity");
            // Only events added after the item was last viewed count. A null viewed time is
            // treated as 0, so all of its matching events count.
            sqlQueryBuilder.append(" and e.added > (case when di.viewed is null then 0 else di.viewed end)");
            sqlQueryBuilder.append(" group by di.id");
            sqlQueryBuilder.append(" having count(e.id) > 0");

            final Query sqlQuery = (Query) sessionFactory.getCurrentSession().createSQLQuery(sqlQueryBuilder.toString());
            sqlQuery.setParameter("rParam", OracleRmanConstants.TYPE.ORACLE_RMAN_DISCOVERY_ITEM.getTypeUuid());
            sqlQuery.setParameter("dismissed", false);
            // Type and severity are compared as enum ordinals, so reordering those enum constants
            // changes which events match.
            sqlQuery.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());
            sqlQuery.setParameter("severity", PlatformEventConstants.SEVERITY.ERROR.ordinal());

            // The row count is the number of discovery items, not of events. Item A with 3 errors
            // and item B with 1 gives 2.
            return sqlQuery.list().size();
        } catch (Throwable t) {
            // Any failure, including a query error, is reported as 0, which looks the same as
            // having no failures.
            return 0;
        }
    }
}
