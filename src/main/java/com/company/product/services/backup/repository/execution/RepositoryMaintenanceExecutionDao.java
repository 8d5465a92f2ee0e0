/*
 * Runs Hibernate queries and updates on MaintenanceExecution rows through the current session of
 * the injected SessionFactory. Most reads filter on state and on the started and finished
 * timestamps, cap the row count and are marked read-only and uncacheable. Deletion walks
 * executions in order of their added time and hands each one to a caller-supplied closure before
 * deleting it. A bulk update turns every execution left in CREATED or RUNNING state into FAILED.
 */
package com.company.product.services.backup.repository.execution;

import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteParamClosure;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class RepositoryMaintenanceExecutionDao {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Returns up to maxResults succeeded executions that have both timestamps set, newest start
     * first.
     */
    public List<MaintenanceExecution> getSucceededExecutions(final int maxResults) {
        final Criteria criteria = sessionFactory.getCurrentSession()
                .createCriteria(MaintenanceExecution.class)
                .add(Restrictions.eq("state", MaintenanceExecution.STATE.SUCCEEDED))
                .add(Restrictions.isNotNull("started"))
                .add(Restrictions.isNotNull("finished"))
                .addOrder(Order.desc("started"))
                .setCacheable(false)
                .setReadOnly(true)
                .setMaxResults(maxResults);
        return criteria.list();
    }

    /**
     * Returns running executions oldest start first; unlike the other reads it does not require
     * started or finished to be set.
     */
    public List<MaintenanceExecution> getRunningExecutions(final int maxResults) {
        final Criteria criteria = sessionFactory.getCurrentSession()
                .createCriteria(MaintenanceExecution.class)
                .add(Restrictions.eq("state", MaintenanceExecution.STATE.RUNNING))
                .addOrder(Order.asc("started"))
                .setCacheable(false)
                .setReadOnly(true)
                .setMaxResults(maxResults);
        return criteria.list();
    }

    /**
     * State is not filtered, so any execution whose start or finish lies in the inclusive window
     * matches. One that started before start and finished after finish is left out, because
     * neither of its timestamps falls inside the window.
     */
    public List<MaintenanceExecution> getFinishedExecutions(
            final DateTime start, final DateTime finish, final int maxResults) {
        final Criteria criteria = sessionFactory.getCurrentSession()
                .createCriteria(MaintenanceExecution.class)
                .add(Restrictions.isNotNull("started"))
                .add(Restrictions.isNotNull("finished"))
                .add(Restrictions.or(
                        Restrictions.between("started", start, finish),
                        Restrictions.between("finished", start, finish)))
                .addOrder(Order.asc("started"))
                .setCacheable(false)
                .setReadOnly(true)
                .setMaxResults(maxResults);
        return criteria.list();
    }

    /**
     * Skips RUNNING executions and ones missing a timestamp, then takes the single row with the
     * latest finished time for this repository and type.
     */
    public MaintenanceExecution getRecentExecution(final BackupRepository repository,
            final MaintenanceExecution.TYPE maintenanceType) {
        final Criteria criteria = sessionFactory.getCurrentSession()
                .createCriteria(MaintenanceExecution.class)
                .add(Restrictions.eq("repository", repository))
                .add(Restrictions.eq("type", maintenanceType))
                .add(Restrictions.ne("state", MaintenanceExecution.STATE.RUNNING))
                .add(Restrictions.isNotNull("started"))
                .add(Restrictions.isNotNull("finished"))
                .addOrder(Order.desc("finished"))
                .setCacheable(false)
                .setReadOnly(true)
                .setMaxResults(1);
        final List<MaintenanceExecution> executions = criteria.list();
        // Returns null when no execution matches instead of throwing.
        return CollectionUtils.isNotNullAndNotEmpty(executions) ? executions.get(0) : null;
    }

    /**
     * Loads every execution ordered by added time and stops at the first one added after limit. An
     * execution added exactly at limit is still removed, because isAfter is false for equal times.
     */
    public void removeOlderThan(DateTime limit, ExecuteParamClosure<MaintenanceExecution> beforeRemoveClosure)
            throws RepoMaintenanceExecutionServiceException {
        int counter = 0;
        // Used both as the JDBC fetch-size hint and as the number of deletes between session
        // flushes.
        final int fetchSize = 30;
        final Criteria criteria = sessionFactory.getCurrentSession().createCriteria(MaintenanceExecution.class)
                .addOrder(Order.asc("added"))
                .setReadOnly(true)
                .setCacheable(false)
                .setFetchSize(fetchSize);
        List<MaintenanceExecution> list = criteria.list();
        for (MaintenanceExecution rme : list) {
            if (rme.getAdded().isAfter(limit)) {
                break; // sorted by "added", so all remaining executions are newer as well
            }
            // A failure in the closure aborts the loop. Deletes already issued for earlier
            // executions stay pending in the session.
            try {
                beforeRemoveClosure.execute(rme);
            } catch (Exception e) {
                throw new RepoMaintenanceExecutionServiceException(e);
            }
            sessionFactory.getCurrentSession().delete(rme);
            // Post-increment means the check sees the old value: counters 0 to 29 do not flush,
            // and the 31st delete sees 30, flushes and resets. After that a flush happens on every
            // 31st delete.
            if (counter++ >= fetchSize) {
                counter = 0;
                sessionFactory.getCurrentSession().flush();
            }
        }
    }

    /**
     * Two bulk HQL updates that bypass the session, so entities already loaded in it keep their
     * old state. The first update moves its rows to FAILED before the second one runs, so no row
     * is changed by both.
     */
    public void failNotFinishedExecutions() {
        final DateTime now = DatetimeUtils.getCurrentDatetime();
        // Executions which were created but not started should have "started" date filled in.
        sessionFactory.getCurrentSession()
                .createQuery("UPDATE MaintenanceExecution "
                        + "SET state = :newState, started = :started, finished = :finished "
                        + "WHERE state = :currentState")
                .setParameter("newState", MaintenanceExecution.STATE.FAILED)
                .setParameter("currentState", MaintenanceExecution.STATE.CREATED)
                .setParameter("started", now)
                .setParameter("finished", now)
                .executeUpdate();
        // Executions which were running, should have "finished" date filled. So just copy "started" to "finished".
        sessionFactory.getCurrentSession()
                .createQuery("UPDATE MaintenanceExecution "
                        + "SET state = :newState, finished = started "
                        + "WHERE state = :currentState")
                .setParameter("newState", MaintenanceExecution.STATE.FAILED)
                .setParameter("currentState", MaintenanceExecution.STATE.RUNNING)
                .executeUpdate();
    }
}
