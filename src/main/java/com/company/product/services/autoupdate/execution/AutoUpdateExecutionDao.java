/*
 * Reads successful auto-update executions back from the database with a Hibernate Criteria query,
 * newest start first, for the service layer to return. The query runs in whatever Hibernate
 * session is current when it is called.
 */
package com.company.product.services.autoupdate.execution;

import com.company.product.services.autoupdate.execution.model.AutoUpdateExecution;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class AutoUpdateExecutionDao {

    @Autowired
    private SessionFactory sessionFactory;

    public List<AutoUpdateExecution> getSucceededExecutions(int maxResults) {
        // Only SUCCEEDED rows with both timestamps set are returned, ordered by started descending
        // and capped at maxResults. Read-only loading stops Hibernate from dirty-checking the
        // results, and the query cache is bypassed.
        Criteria criteria = sessionFactory
                .getCurrentSession()
                .createCriteria(AutoUpdateExecution.class)
                .add(Restrictions.eq("state", AutoUpdateExecution.STATE.SUCCEEDED))
                .add(Restrictions.isNotNull("started"))
                .add(Restrictions.isNotNull("finished"))
                .addOrder(Order.desc("started"))
                .setCacheable(false)
                .setReadOnly(true)
                .setMaxResults(maxResults);
        return criteria.list();
    }

}
