/*
 * Reports whether any undismissed licensing alarms of error severity that are not tied to a job
 * exist, counting only those added after the stored last-viewed time when that setting is present.
 * The setting decides whether the native SQL gets an extra time clause and a matching bound
 * parameter, so both branches must stay paired. The count is collapsed to 1 or 0, and any failure,
 * such as a non-numeric setting or a failing query, also yields 0.
 */
package com.company.product.services.licensing.core.notification;

import com.company.product.PlatformConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import java.math.BigInteger;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class LicenseNotificationDao {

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
			// Get the last known time when license state notification was viewed. It will be used as filter for the query.
			String licenseViewed = settingsService.getValue("system.licensing.last.viewed.time");
			// The setting is read as epoch milliseconds; a non-numeric value throws here and the
			// catch below turns it into a result of 0.
			DateTime viewedTime = licenseViewed != null ? new DateTime(Long.valueOf(licenseViewed)) : null;

			StringBuilder sqlQueryBuilder = new StringBuilder();
			sqlQueryBuilder.append(" select count(e.id)");
			sqlQueryBuilder.append(" from events as e");
			sqlQueryBuilder.append(" where e.jobId is null");
			sqlQueryBuilder.append(" and e.source = :source");
			sqlQueryBuilder.append(" and e.dismissed = :dismissed");
			sqlQueryBuilder.append(" and e.type = :type");
			sqlQueryBuilder.append(" and e.severity = :severity");

			// Must match the parameter binding further down: a clause without its value, or a
			// value without its clause, makes the query fail and the method return 0.
			if (viewedTime != null) {
				sqlQueryBuilder.append(" and e.added > :viewedTime");
			}
			Query sqlQuery = (Query) sessionFactory.getCurrentSession().createSQLQuery(sqlQueryBuilder.toString());

			// The stored columns are compared against enum ordinals, so reordering these enums
			// changes which rows match.
			sqlQuery.setParameter("source", EventConstants.SOURCE.LICENSING.ordinal());
			sqlQuery.setParameter("dismissed", false);
			sqlQuery.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());
			sqlQuery.setParameter("severity", PlatformEventConstants.SEVERITY.ERROR.ordinal());

			if (viewedTime != null) {
				// The custom Hibernate type named by the platform constant binds the Joda value in
				// the form the added column expects.
				sqlQuery.setParameter("viewedTime", viewedTime, sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS));
			}
			// The cast expects the native count to arrive as a BigInteger; any other type throws
			// and the method returns 0.
			BigInteger failedTotalCount = (BigInteger) sqlQuery.uniqueResult();
			// Only presence matters: 7 matching events give 1, none give 0.
			return failedTotalCount.intValue() > 0 ? 1 : 0;

		} catch (Throwable t) {
		}
		return 0;
	}
}
