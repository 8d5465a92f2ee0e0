/*
 * Finds the jobs that reference a given object as either source or target. It runs a native SQL
 * query on the current Hibernate session and maps each row to a job item.
 */
package com.company.product.services.globalsearch.facade;

import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.services.globalsearch.facade.query.jobs.JobItemResultTransformer;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class GlobalSearchDao {

    @Autowired
    private SessionFactory sessionFactory;

    public List<JobItemDto> getJobsUseObjectAsEitherSourceOrTarget(String vid) throws GlobalSearchServiceException {
        try {
            String sql = "select j.id, j.name, j.hvType, j.type from Jobs as j "+
                    " where j.id in ( select jo.jobid from JobObjects as jo "+
                    " where sourcevid = :vid"+
                    " or targetvid = :vid) ";
            // getCurrentSession needs a session bound to the current context, so a caller must
            // already be inside a transaction or other session scope.
            final Query query = sessionFactory.getCurrentSession().createSQLQuery(sql);
            query.setParameter("vid", vid);
            return query.setResultTransformer(new JobItemResultTransformer()).list();
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }
}
