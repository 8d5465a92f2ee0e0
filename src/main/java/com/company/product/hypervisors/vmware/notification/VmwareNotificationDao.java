/*
 * Counts VMware discovery items that have unseen, undismissed error alarms, using one native SQL
 * query inside a read-only transaction. The count is of items, not of events, and any failure
 * while building or running the query yields 0.
 */
package com.company.product.hypervisors.vmware.notification;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.util.logging.Alerter;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import java.util.List;

@Repository
public class VmwareNotificationDao {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;


    @Transactional(readOnly = true)
    @SuppressWarnings("rawtypes")
    public int countFailed() {
        // Stays 0 and is returned only when the query throws, since a successful run returns from
        // inside the try.
        int result = 0;
        try {
            StringBuilder sqlQueryBuilder = new StringBuilder();
            // Events are joined to discovery items by lparam, so each result row is one item with
            // its matching event count.
            sqlQueryBuilder.append(" select di.id, count(e.id)");
            sqlQueryBuilder.append(" from events as e, vmware_DiscoveryItems as di");
            sqlQueryBuilder.append(" where e.lparam = di.id");
            // Only events with no job attached are counted.
            sqlQueryBuilder.append(" and e.jobId is null");
            sqlQueryBuilder.append(" and e.rParam = :rParam");
            sqlQueryBuilder.append(" and e.dismissed = :dismissed");
            sqlQueryBuilder.append(" and e.type = :type");
            sqlQueryBuilder.append(" and e.severity = :severity");
            // Only events added after the discovery item was last viewed
            sqlQueryBuilder.append(" and e.added > (case when di.viewed is null then 0 else di.viewed end)");
            // A never-viewed item has viewed treated as 0, so any of its matching events with
            // added above 0 counts.
            sqlQueryBuilder.append(" group by di.id");
            sqlQueryBuilder.append(" having count(e.id) > 0");
            Query sqlQuery = (Query) sessionFactory.getCurrentSession().createSQLQuery(sqlQueryBuilder.toString());
            //
            // Set parameters
            //
            sqlQuery.setParameter("rParam", VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid());
            sqlQuery.setParameter("dismissed", false);
            // Type and severity are bound as enum ordinals, so matching depends on the declaration
            // order of those enums.
            sqlQuery.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());
            sqlQuery.setParameter("severity", PlatformEventConstants.SEVERITY.ERROR.ordinal());
            //
            // Return results
            //
            @SuppressWarnings("unchecked")
            List<Object[]> list = (List<Object[]>) sqlQuery.list();
            // One row per item, so 3 error events on item A and 1 on item B give 2.
            return list.size();
        } catch (Throwable t) {
            // Failures count as no failed items
        }
        return result;
    }
}
