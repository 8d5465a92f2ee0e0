/*
 * Concrete strategies inherit the job runner service, the bean factory and their own Spring bean
 * name, and build each action step by calling create with the step's bean name.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.jobRunner.JobRunnerService;
import com.company.product.utils.SpringThreadSafeBeanFactory;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for site recovery action strategies. It knows its own bean name and builds its actions by
 * bean name from the thread-safe bean factory.
 */
public abstract class AbstractSiteRecoveryActionRunStrategy implements SiteRecoveryActionRunStrategy, BeanNameAware {

    @Autowired
    protected JobRunnerService jobRunnerService;
    @Autowired
    protected SpringThreadSafeBeanFactory beanFactory;

    protected String beanName;

    @Override
    public void setBeanName(final String name) {
        // Spring calls this while it creates the bean, before the bean is handed out, so beanName
        // is set before getActions can run.
        beanName = name;
    }

    /**
     * The named bean must implement ActionRun or the cast throws ClassCastException.
     */
    public ActionRun create(final String beanName) {
        return (ActionRun) beanFactory.getBean(beanName);
    }
}
