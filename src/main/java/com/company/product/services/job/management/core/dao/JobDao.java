/*
 * Reads and updates job data through Hibernate, running HQL or native SQL on
 * sessionFactory.getCurrentSession(), so callers must already have a current session available.
 * Most reads are marked read-only and many are cacheable. The single-count queries fall back to 0
 * and the single-entity lookups to null when no row comes back. Projection rows arrive as Object
 * arrays and are unpacked by position into maps keyed by job, hypervisor type or job id.
 * updateLastViewed is a bulk update that goes straight to the database.
 */
package com.company.product.services.job.management.core.dao;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobContainer;
import com.company.product.services.job.management.core.model.JobObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.database.Database;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class JobDao {
    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * It is a more light query to avoid fetch JobObjects
     */
    public Job.TYPE getJobType(Long id) {
        org.hibernate.query.Query<Job.TYPE> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT type FROM Job WHERE id = :id")
                .setParameter("id", id)
                .setReadOnly(true);
        // Takes the first row of the projection; the method returns null when no job has this id.
        List<Job.TYPE> list = query.list();

        return list.isEmpty() ? null : list.get(0);
    }

    public Map<Job, List<JobObject>> searchJobsAndJobObjects(@N String name) {
        org.hibernate.Query query;
        // A null name lists every job-object pair. Otherwise the name is matched as a
        // case-insensitive substring by upper-casing both sides; for example, "web" becomes the
        // pattern "%WEB%".
        if (name == null) {
            query = sessionFactory.getCurrentSession()
                    .createQuery("FROM Job job INNER JOIN job.objects obj ORDER BY obj.targetName");
        } else {
            query = sessionFactory.getCurrentSession()
                    .createQuery("FROM Job job INNER JOIN job.objects obj WHERE upper(obj.targetName) like :name ORDER BY obj.targetName")
                    .setParameter("name", "%" + name.toUpperCase() + "%");
        }
        // Each row is an Object array of {Job, JobObject} from the inner join, so jobs that have
        // no objects never appear in the result.
        List<Object[]> rawList = query.list();
        // Rows come ordered by targetName, so each job's list keeps that order, but the HashMap
        // gives no order across jobs.
        Map<Job, List<JobObject>> result = convertToMapJobAndJobObject(rawList);
        return result;
    }

    public long getJobObjectWithTargetCount(@N Job.TYPE jobType, @N CommonConstants.HvType jobHvType) {
        Session session = this.sessionFactory.getCurrentSession();
        // Objects whose targetVid is null or empty are never counted; each optional filter is
        // appended only when its argument is non-null.
        String hql = "SELECT COUNT(*) " +
                "FROM JobObject jo " +
                "WHERE jo.targetVid is not null AND jo.targetVid != ''";
        if (jobType != null) {
            hql += " AND jo.job.type = :jobType";
        }
        if (jobHvType != null) {
            hql += " AND jo.job.hvType = :hvType";
        }

        // Parameters are bound under the same null checks that added them to the HQL, because
        // Hibernate throws when asked to bind a name the query does not contain.
        Query<Long> query = session.createQuery(hql);
        if (jobType != null) {
            query.setParameter("jobType", jobType);
        }
        if (jobHvType != null) {
            query.setParameter("hvType", jobHvType);
        }

        List<Long> result = query.list();
        // COUNT(*) yields a single row, so the 0 fallback only covers an empty result list.
        return result.isEmpty() ? 0 : result.get(0).longValue();
    }

    public Map<CommonConstants.HvType, Map<Job.TYPE, Integer>> getJobCountForHypervisor() {
        Query<Object[]> query =  sessionFactory.getCurrentSession()
                .createQuery("SELECT hvType, type, COUNT(*) FROM Job job GROUP BY hvType, type")
                .setReadOnly(true)
                .setCacheable(true);
        List<Object[]> resultList = query.list();

        // Each row is {hvType, type, count}; for example, a row (H, T, 4L) ends up as
        // resultMap.get(H).get(T) == 4. GROUP BY makes each pair unique, so putIfAbsent never
        // meets an existing entry.
        Map<CommonConstants.HvType, Map<Job.TYPE, Integer>> resultMap = new HashMap<>();
        for (Object[] row : resultList) {
            CommonConstants.HvType hvType = (CommonConstants.HvType) row[0];
            Job.TYPE jobType = (Job.TYPE) row[1];
            // toIntExact throws ArithmeticException instead of wrapping if a group count exceeds
            // Integer.MAX_VALUE.
            Integer count = Math.toIntExact((Long) row[2]);
            resultMap.computeIfAbsent(hvType, k -> new HashMap<>());
            resultMap.get(hvType).putIfAbsent(jobType, count);
        }
        return resultMap;
    }

    public Boolean isDataConsistencyCheckApplied() {
        // Native SQL against the Liquibase changelog table, whose name comes from
        // Database.databaseChangeLogTableName; the method returns true once a changeset with the
        // given id is recorded there.
        String sql = "SELECT COUNT(*) FROM " + Database.databaseChangeLogTableName + " WHERE Id = :id";
        org.hibernate.Query query = sessionFactory.getCurrentSession().createSQLQuery(sql);
        query.setParameter("id", "resetCustomStatesForSkipUnusedBlocksFix");
        Object result = query.uniqueResult();

        // The native COUNT result is cast to BigInteger, so a driver that returns another numeric
        // type makes this cast throw ClassCastException.
        return ((BigInteger) result).longValue() > 0L;
    }

    /**
     * Groups join rows by their Job element. Within one session Hibernate returns the same Job
     * instance for every row of the same job, so those rows land in one list.
     */
    private Map<Job, List<JobObject>> convertToMapJobAndJobObject(List<Object[]> rawList) {
        Map<Job, List<JobObject>> result = new HashMap<>(5);
        for (Object[] o : rawList) {
            List<JobObject> list = result.get(o[0]);
            if (list == null) {
                // The assignment inside put both stores the new list and makes it the list the
                // next line appends to.
                result.put((Job) o[0], list = new ArrayList<>(3));
            }
            list.add((JobObject) o[1]);
        }
        return result;
    }

    public void updateLastViewed(Long id, DateTime timestamp) {
        // A bulk HQL update writes directly to the database, so a Job already loaded in this
        // session keeps its old viewed value until it is refreshed.
        sessionFactory.getCurrentSession()
                .createQuery("UPDATE Job SET viewed = :timestamp WHERE id = :id")
                .setParameter("id", id)
                .setParameter("timestamp", timestamp)
                .executeUpdate();
    }

    public Long getJobObjectCount(Job job) {
        org.hibernate.query.Query<Long> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT COUNT(*) FROM JobObject jo WHERE jo.job = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);
        List<Long> result = query.list();
        // COUNT(*) yields one row; the 0 fallback applies only to an empty result, and the long is
        // boxed into the Long return type.
        return result.isEmpty() ? 0 : result.get(0).longValue();
    }

    public Long getChildObjectCount(Job job) {
        org.hibernate.query.Query<Long> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT COUNT(*) FROM ChildJobObject co WHERE co.parentJob = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);
        List<Long> result = query.list();
        return result.isEmpty() ? 0 : result.get(0).longValue();
    }

    public List<String> getSourceObjectVidsFromChildJobObjects(Job job) {
        org.hibernate.query.Query<String> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT sourceVid FROM ChildJobObject co WHERE co.parentJob = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);
        return query.list();
    }

    public List<String> getSourceObjectVidsFromJobObjects(Job job) {
        org.hibernate.query.Query<String> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT sourceVid FROM JobObject jo WHERE jo.job = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);
        return query.list();
    }

    public JobObject getFirstJobObject(Job job) {
        // Ordered by ascending id and limited to one result, so this returns the job object with
        // the lowest id, or null when the job has none.
        org.hibernate.query.Query<JobObject> query = sessionFactory.getCurrentSession()
                .createQuery("FROM JobObject jo WHERE jo.job = :job ORDER BY jo.id ASC")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true)
                .setMaxResults(1);
        List<JobObject> result = query.list();
        return result.isEmpty() ? null : result.get(0);
    }

    public Long getJobContainerCount(Job job) {
        org.hibernate.query.Query<Long> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT COUNT(*) FROM JobContainer jc WHERE jc.job = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);
        List<Long> result = query.list();
        return result.isEmpty() ? 0 : result.get(0).longValue();
    }

    public JobContainer getFirstJobContainer(Job job) {
        // Uses the same lowest-id rule as getFirstJobObject, applied to containers; returns null
        // when the job has none.
        org.hibernate.query.Query<JobContainer> query = sessionFactory.getCurrentSession()
                .createQuery("FROM JobContainer jc WHERE jc.job = :job ORDER BY jc.id ASC")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true)
                .setMaxResults(1);
        List<JobContainer> result = query.list();
        return result.isEmpty() ? null : result.get(0);
    }

    public boolean hasAnyImmutableBackup(Long[] jobIdList) {
        Session session = this.sessionFactory.getCurrentSession();
        // The id array is written into the IN list as literal text; for example, {4, 7} becomes
        // "in (4, 7)". The query counts joined savepoints whose immutableExpired is set and takes
        // the latest of those times.
        String hql = "SELECT COUNT(j.id), MAX(sp.immutableExpired)" +
                "FROM Job j " +
                "LEFT JOIN BackupObject bo ON j.uuid = bo.jobUuid " +
                "LEFT JOIN Savepoint sp ON bo.id = sp.backupObjectSavepointId " +
                "WHERE j.id in (" + StringUtils.joinWith(", ", jobIdList) + ") " +
                "AND sp.immutableExpired is not null";

        Query<Object[]> query = session.createQuery(hql);
        List<Object[]> result = query.list();
        // The maximum is read only when at least one such savepoint exists. The method returns
        // true only if that latest expiry is still in the future: a maximum one hour ahead gives
        // true, one a minute past gives false.
        boolean hasImmutableRecoveryPoint = !result.isEmpty() && (long) result.get(0)[0] > 0;

        if (hasImmutableRecoveryPoint) {
            DateTime immutableTime = (DateTime) result.get(0)[1];
            return immutableTime.isAfterNow();
        }
        return false;
    }

    private int getTotalCount(org.hibernate.Query querySql) {
        // Gets the row count by loading every row of the query into a list.
        return querySql.list().size();
    }

    public Map<Long, String> getJobNames() {
        // Loads the id and name of every job into a map keyed by id; an empty table gives an empty
        // map.
        Query<Object[]> query = sessionFactory.getCurrentSession().createQuery("SELECT id, name FROM Job")
                .setReadOnly(true);
        List<Object[]> list = query.list();
        HashMap<Long, String> result = new HashMap<>();
        for (Object[] info : list) {
            result.put((Long) info[0], (String) info[1]);
        }
        return result;
    }
}
