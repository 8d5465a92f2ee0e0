/*
 * Counts the failed jobs that have finished executions the user has not viewed yet. It uses a
 * native SQL query on the current Hibernate session inside a read-only transaction. The result
 * feeds visual notification error counts.
 */
package com.company.product.services.job.management.core.notification;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.logging.Alerter;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class JobNotificationDao {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Transactional(readOnly = true)
    public int countFailed() {
            try {
                StringBuilder sqlQueryBuilder = new StringBuilder();
                sqlQueryBuilder.append(" select job.id, count(joex.id)");
                sqlQueryBuilder.append(" from jobexecutions as joex, Jobs as job");
                sqlQueryBuilder.append(" where joex.job = job.id");
                sqlQueryBuilder.append(" AND job.status = :status ");
                // A null viewed value is treated as 0, so for a job that was never viewed, every
                // finished execution counts as unseen.
                sqlQueryBuilder.append(" AND joex.finished > (case when job.viewed is null then 0 else job.viewed end)");
                sqlQueryBuilder.append(" group by job.id");
                sqlQueryBuilder.append(" having count(joex.id) > 0");
                Query sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(sqlQueryBuilder.toString());
                // The status column is compared with the ordinal of FAILED, so it must store enum
                // ordinals.
                sqlQuery.setParameter("status", Job.STATUS.FAILED.ordinal());
                return sqlQuery.list().size();
            } catch (Throwable t) {
                return 0;
            }
    }

}
