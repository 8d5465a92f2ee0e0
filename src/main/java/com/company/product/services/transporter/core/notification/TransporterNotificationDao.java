/*
 * Counts transporter nodes that have unseen error alarms. It runs a native SQL query through the
 * current Hibernate session inside a read-only transaction.
 */
package com.company.product.services.transporter.core.notification;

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
public class TransporterNotificationDao {
    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    /**
     * Returns the number of RemoteNodes rows that have at least one matching event, not the number
     * of events. For example, two nodes with 3 and 1 qualifying events give 2. Any failure yields
     * 0 instead of an exception.
     */
    @Transactional(readOnly = true)
    public int countFailed() {
        try {
            StringBuilder sqlQueryBuilder = new StringBuilder();
            sqlQueryBuilder.append(" select rn.id, count(e.id)");
            sqlQueryBuilder.append(" from events as e, RemoteNodes as rn");
            sqlQueryBuilder.append(" where e.lparam = rn.id");
            // Events attached to a job are left out.
            sqlQueryBuilder.append(" and e.jobId is null");
            sqlQueryBuilder.append(" and e.rParam = :rParam");
            sqlQueryBuilder.append(" and e.dismissed = :dismissed");
            sqlQueryBuilder.append(" and e.type = :type");
            sqlQueryBuilder.append(" and e.severity = :severity");
            // Only events added after the node's viewed value count. A null viewed is treated as
            // 0, so for a node never viewed, every matching event counts.
            sqlQueryBuilder.append(" and e.added > (case when rn.viewed is null then 0 else rn.viewed end)");
            sqlQueryBuilder.append(" group by rn.id");
            sqlQueryBuilder.append(" having count(e.id) > 0");
            Query sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(sqlQueryBuilder.toString());
            sqlQuery.setParameter("rParam", ResourceConstants.TYPE.TRANSPORTER.getTypeUuid());
            sqlQuery.setParameter("dismissed", false);
            // Type and severity are bound as enum ordinals, so they must match the integers stored
            // in events. Reordering either enum would change which rows match.
            sqlQuery.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());
            sqlQuery.setParameter("severity", PlatformEventConstants.SEVERITY.ERROR.ordinal());
            return sqlQuery.list().size();
        } catch (Throwable t) {
            return 0;
        }
    }
}
