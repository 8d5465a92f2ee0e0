/*
 * Deletes activities created before a cutoff. It loads them with a Hibernate criteria query on the
 * current session and hands each to a caller-supplied closure. It then flushes the session so the
 * closure's changes are written before the transaction continues.
 */
package com.company.product.services.activity.core;

import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.closure.ExecuteParamClosure;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ActivityDao {

    @Autowired
    protected SessionFactory sessionFactory;

    public void removeOlderThan(DateTime limit, ExecuteParamClosure<Activity> removeClosure)
            throws ActivityServiceException {
        // The cutoff is strict, so an activity created exactly at the limit is kept; the query is
        // not cached.
        Criteria criteria = sessionFactory.getCurrentSession().createCriteria(Activity.class)
                .add(Restrictions.lt("created", limit))
                .setReadOnly(true).setCacheable(false);
        List<Activity> activities = criteria.list();
        for (Activity activity : activities) {
            try {
                removeClosure.execute(activity);
            } catch (Exception e) {
                // The first failing closure stops the loop and is rethrown wrapped, so the flush
                // below is skipped for activities already handled.
                throw new ActivityServiceException(e);
            }
        }
        sessionFactory.getCurrentSession().flush();
    }
}
