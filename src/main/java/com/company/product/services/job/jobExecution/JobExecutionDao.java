/*
 * Reads JobExecution records through the Hibernate session bound to the current context, and every
 * query is read-only with the query cache turned off. The range methods get and getDates fetch all
 * of a job's rows ordered by added, then drop rows outside the window in Java. The other queries
 * let the database filter and cap the row count with maxResults. The single-result lookups ask for
 * one row sorted by started, newest first, and return null when nothing matches. Only
 * getLastExecutionByStates opens its own read-only transaction; the other methods use whatever
 * session the caller already has open.
 */
package com.company.product.services.job.jobExecution;

import com.company.product.PlatformConstants;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.job.jobExecution.dto.JobExecutionInfo;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.CollectionUtils;

import java.util.Iterator;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.Transformers;
import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class JobExecutionDao {

    /**
     * Injected by Spring. Every method calls getCurrentSession() on it, so callers must run where
     * a session is bound to the current context.
     */
    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Returns the job's executions whose added time lies in from..to with both ends inclusive,
     * oldest first; to must not be null because plusMillis is called on it.
     */
    public List<JobExecution> get(Job job, DateTime from, DateTime to) {
        // No time restriction is sent to the database here, so every execution of the job is
        // loaded before the window is applied below.
        Criteria c = sessionFactory.getCurrentSession().createCriteria(JobExecution.class)
                .add(Restrictions.eq("job", job))
                .addOrder(Order.asc("added"))
                .setCacheable(false).setReadOnly(true);

        List<JobExecution> result = c.list();

        // Joda intervals exclude their end, so one millisecond is added to make to inclusive: with
        // to at 12:00:00.000 the end becomes 12:00:00.001, and a row added at exactly 12:00:00.000
        // is kept. The constructor throws if from is later than that end.
        Interval interval = new Interval(from, to.plusMillis(1));
        // removeIf keeps the remaining rows in the ascending added order set by the query.
        result.removeIf(jobExecution -> !interval.contains(jobExecution.getAdded()));

        return result;
    }

    /**
     * Like get, but projects only the added timestamps and can also filter on state.
     */
    public List<DateTime> getDates(Job job, DateTime from, DateTime to, List<JobExecution.STATE> states) {
        Criteria c = sessionFactory.getCurrentSession().createCriteria(JobExecution.class)
                .add(Restrictions.eq("job", job))
                .addOrder(Order.asc("added"))
                .setProjection(Projections.projectionList()
                        .add(Projections.property("added"))
                )
                .setCacheable(false).setReadOnly(true);

        // A null or empty states list applies no state filter, so timestamps of every state are
        // returned.
        if (states != null && !states.isEmpty()) {
            c.add(Restrictions.in("state", states));
        }

        List<DateTime> result = c.list();

        // Same inclusive window as in get: to is extended by one millisecond because
        // Interval.contains excludes the end.
        Interval interval = new Interval(from, to.plusMillis(1));
        Iterator<DateTime> it = result.iterator();
        while (it.hasNext()) {
            DateTime dateTime = it.next();
            if (!interval.contains(dateTime)) {
                it.remove();
            }
        }
        return result;
    }

    /**
     * Returns the ids of executions of every job added at or before older (the comparison is
     * inclusive), oldest first. The parameter is bound with the custom Hibernate type class named
     * in PlatformConstants so that the DateTime matches the column mapping.
     */
    public List<Long> getOlderThan(DateTime older) {
        Query q = sessionFactory.getCurrentSession()
                .createQuery("SELECT id FROM JobExecution je WHERE je.added <= :added ORDER BY je.added ASC")
                .setParameter("added", older, sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS))
                .setReadOnly(true)
                .setCacheable(false);
        return q.list();
    }

    /**
     * Both timestamps must be set, and either started or finished must fall inside from..to, where
     * between includes both ends. A run that started before from and finished after to is
     * therefore not returned. Results are ordered by started ascending and capped at maxResults.
     */
    public List<JobExecution> getFinishedExecutions(DateTime from, DateTime to, int maxResults) {
        Criteria c = sessionFactory.getCurrentSession().createCriteria(JobExecution.class)
                .add(Restrictions.isNotNull("started"))
                .add(Restrictions.isNotNull("finished"))
                .add(Restrictions.or(
                        Restrictions.between("started", from, to),
                        Restrictions.between("finished", from, to))
                )
                .addOrder(Order.asc("started"))
                .setCacheable(false).setReadOnly(true)
                .setMaxResults(maxResults);
        return c.list();
    }

    /**
     * Returns up to maxResults executions in the RUNNING state across all jobs, earliest started
     * first.
     */
    public List<JobExecution> getRunningExecutions(int maxResults) {
        Criteria c = sessionFactory.getCurrentSession().createCriteria(JobExecution.class)
                .add(Restrictions.eq("state", JobExecution.STATE.RUNNING))
                .addOrder(Order.asc("started"))
                .setCacheable(false).setReadOnly(true)
                .setMaxResults(maxResults);
        return c.list();
    }

    /**
     * Returns the job's most recent SUCCEEDED executions that have both start and finish times,
     * newest started first, capped at maxResults.
     */
    public List<JobExecution> getSucceededExecutions(Job job, int maxResults) {
        Criteria c = sessionFactory.getCurrentSession().createCriteria(JobExecution.class)
                .add(Restrictions.eq("job", job))
                .add(Restrictions.eq("state", JobExecution.STATE.SUCCEEDED))
                .add(Restrictions.isNotNull("started"))
                .add(Restrictions.isNotNull("finished"))
                .addOrder(Order.desc("started"))
                .setCacheable(false).setReadOnly(true)
                .setMaxResults(maxResults);
        return c.list();
    }

    /**
     * Looks for FAILED executions of the job that started within from..to inclusive and have
     * finished; the descending sort with a single-row limit yields the latest one.
     */
    public JobExecution getLastFailedExecutionInRange(Job job, DateTime from, DateTime to) {
        Criteria c = sessionFactory.getCurrentSession().createCriteria(JobExecution.class)
                .add(Restrictions.eq("job", job))
                .add(Restrictions.eq("state", JobExecution.STATE.FAILED))
                .add(Restrictions.isNotNull("started"))
                .add(Restrictions.isNotNull("finished"))
                .add(Restrictions.between("started", from, to))
                .addOrder(Order.desc("started"))
                .setCacheable(false)
                .setMaxResults(1)
                .setReadOnly(true);

        List<JobExecution> jobExecutions = c.list();

        // Returns null rather than throwing when no failed run falls in the range.
        return jobExecutions.isEmpty() ? null : jobExecutions.get(0);
    }

    /**
     * Each row holds the job, state and started values of executions whose started equals a
     * per-job maximum start time. aliasToBean copies the aliases job, state and started onto
     * JobExecutionInfo properties of the same names. If two executions of one job share that
     * maximum time, both rows are returned. Rows are ordered by job, then started.
     */
    public List<JobExecutionInfo> getLatestExecutionStatus() {
        org.hibernate.query.Query q = sessionFactory.getCurrentSession()
                .createQuery("SELECT je.job as job, je.state as state, je.started as started FROM JobExecution je WHERE je.started in (SELECT max(started) FROM JobExecution GROUP BY job) ORDER BY je.job, je.started")
                .setReadOnly(true)
                .setCacheable(false)
                .setResultTransformer(Transformers.aliasToBean(JobExecutionInfo.class));
        return q.list();
    }


    /**
     * Opens its own read-only transaction, so it can be called without one already active.
     */
    @Transactional(readOnly = true)
    public JobExecution getLastExecutionByStates(@NN Job job, List<JobExecution.STATE> states) {
        Criteria c = sessionFactory.getCurrentSession().createCriteria(JobExecution.class)
                .add(Restrictions.eq("job", job))
                .add(Restrictions.isNotNull("started"))
                .addOrder(Order.desc("started"))
                .setCacheable(false)
                .setMaxResults(1)
                .setReadOnly(true);
        // A null or empty states list leaves the state unrestricted, so the newest started
        // execution of any state is returned.
        if (CollectionUtils.isNotNullAndNotEmpty(states)) {
            c.add(Restrictions.in("state", states));
        }
        List<JobExecution> jobExecutions = c.list();
        // Null when the job has no started execution in the requested states.
        return jobExecutions.isEmpty() ? null : jobExecutions.get(0);
    }
}
