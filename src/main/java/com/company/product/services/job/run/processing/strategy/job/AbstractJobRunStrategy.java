/*
 * Base for job-level run strategies. It records the Spring bean name it is registered under and
 * gives a do-nothing message handler. It builds job actions through create, which fetches a bean
 * by name from the injected factory and sets its activity type. Subclasses supply getJobActions
 * and call create once for each step they need.
 */
package com.company.product.services.job.run.processing.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerService;
import com.company.product.utils.SpringThreadSafeBeanFactory;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractJobRunStrategy implements JobRunStrategy, BeanNameAware {

    @Autowired
    protected JobRunnerService jobRunnerService;
    @Autowired
    protected SpringThreadSafeBeanFactory beanFactory;

    protected String beanName;

    @Override
    public void postMessage(final JobRunContext context, final CommonConstants.JOB_MESSAGE message) {
        // do nothing by default
    }

    @Override
    public void setBeanName(final String name) {
        beanName = name;
    }

    /**
     * The bean is cast to JobAction without a check, so a bean of another type throws
     * ClassCastException here, before any activity type is set.
     */
    public JobAction create(final EventConstants.ACTIVITY type, final String beanName) {
        final JobAction jobAction = (JobAction) beanFactory.getBean(beanName);
        jobAction.setActivityType(type);

        return jobAction;
    }
}
