/*
 * Counts the monitoring error alarms in the events table that have not been dismissed, giving
 * callers a total of failures. The single native query runs in a read-only transaction through the
 * current Hibernate session, and any failure becomes a count of zero.
 */
package com.company.product.services.monitoring.notification.core;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import java.math.BigInteger;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class MonitoringNotificationDao {
    @Autowired
    private SessionFactory sessionFactory;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    @Qualifier("AlerterLicensing")
    private Alerter alerter;

    @Transactional(readOnly = true)
    public int countFailed() {
        try {
            // The filters match stored enum ordinals, so reordering the constants of SOURCE, TYPE
            // or SEVERITY silently changes which rows are counted.
            String sqlQueryBuilder = " select count(e.id) from events as e where e.source = :source and e.dismissed = :dismissed and e.type = :type and e.severity = :severity";
            @SuppressWarnings("unchecked")
            Query<BigInteger> sqlQuery = (Query<BigInteger>) sessionFactory.getCurrentSession().createSQLQuery(sqlQueryBuilder);
            sqlQuery.setParameter("source", EventConstants.SOURCE.MONITORING.ordinal());
            sqlQuery.setParameter("dismissed", false);
            sqlQuery.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());
            sqlQuery.setParameter("severity", PlatformEventConstants.SEVERITY.ERROR.ordinal());

            // A null result makes intValue throw, which the catch turns into 0; a count above
            // Integer.MAX_VALUE keeps only its low 32 bits when narrowed.
            BigInteger failedTotalCount = sqlQuery.uniqueResult();
            return failedTotalCount.intValue();
        } catch (Throwable t) {
            // Catching Throwable means query, mapping or connection failures look the same as
            // having no failed events.
            return 0;
        }
    }
}
