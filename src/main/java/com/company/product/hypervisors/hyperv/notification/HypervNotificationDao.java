/*
 * Counts Hyper-V discovery items that carry unread, undismissed error alarms, using a native SQL
 * query that joins the events table to the discovery items table. The notification integration
 * places this count in a response as its error count.
 */
package com.company.product.hypervisors.hyperv.notification;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.util.logging.Alerter;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class HypervNotificationDao
{
    @Autowired
    private SessionFactory sessionFactory;
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * The read-only transaction binds the session that getCurrentSession needs. The query returns
     * one row per discovery item, so the result counts items, not events: three new errors on item
     * A and one on item B give 2.
     */
    @Transactional(readOnly = true)
    public int countFailed()
    {
        try
        {
            StringBuilder sqlQueryBuilder = new StringBuilder();
            sqlQueryBuilder.append(" select di.id, count(e.id)");
            sqlQueryBuilder.append(" from events as e, hyperv_DiscoveryItems as di");
            sqlQueryBuilder.append(" where e.lparam = di.id");
            sqlQueryBuilder.append(" and e.jobId is null"); 
            sqlQueryBuilder.append(" and e.rParam = :rParam");
            sqlQueryBuilder.append(" and e.dismissed = :dismissed");
            sqlQueryBuilder.append(" and e.type = :type");
            sqlQueryBuilder.append(" and e.severity = :severity");
            // Only events added after the item was last viewed count. A null viewed time is read
            // as 0, so every matching event of a never-viewed item qualifies.
            sqlQueryBuilder.append(" and e.added > (case when di.viewed is null then 0 else di.viewed end)");
            sqlQueryBuilder.append(" group by di.id");
            sqlQueryBuilder.append(" having count(e.id) > 0");

            Query sqlQuery = (Query) sessionFactory.getCurrentSession().createSQLQuery(sqlQueryBuilder.toString());
            sqlQuery.setParameter("rParam", HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM.getTypeUuid());
            sqlQuery.setParameter("dismissed", false);
            // Type and severity are matched by enum ordinal, so reordering those enum constants
            // would change which stored events match.
            sqlQuery.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());
            sqlQuery.setParameter("severity", PlatformEventConstants.SEVERITY.ERROR.ordinal());            

            return sqlQuery.list().size();
        }
        catch (Throwable t)
        {
        }
        return 0;
    }
}
