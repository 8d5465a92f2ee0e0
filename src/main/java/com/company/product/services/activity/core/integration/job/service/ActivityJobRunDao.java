/*
 * Finds the ids of ActivityJobRun rows whose job execution id is in a given list, using a
 * read-only, uncached HQL query.
 */
package com.company.product.services.activity.core.integration.job.service;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ActivityJobRunDao {
    @Autowired
    protected SessionFactory sessionFactory;

    @SuppressWarnings("unchecked")
    public List<Long> getActivityJobRunIds(List<Long> jobExecutionIds) {
        // Uses the current Hibernate session, so it must be called where a current session is
        // bound, as the service does inside gr.read.
        Query query = sessionFactory.getCurrentSession().createQuery(
                    "SELECT id FROM ActivityJobRun ajr WHERE ajr.jobExecutionId in (:jobExecutionId)")
                .setParameter("jobExecutionId", jobExecutionIds)
                .setReadOnly(true)
                .setCacheable(false);
        return (List<Long>) query.list();
    }
}
