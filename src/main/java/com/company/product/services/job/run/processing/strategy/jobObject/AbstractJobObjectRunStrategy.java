/*
 * Base for per-object run strategies, parallel to the job-level base. It records its Spring bean
 * name and holds injected runner, bean-factory and licensing services. It builds actions by bean
 * name through create. hasDataCopy reports true unless a subclass overrides it.
 */
package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.jobRunner.JobRunnerService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.utils.SpringThreadSafeBeanFactory;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract base class for implementing {@link JobObjectRunStrategy}
 * implementations.
 */
public abstract class AbstractJobObjectRunStrategy implements JobObjectRunStrategy, BeanNameAware {

    @Autowired
    protected JobRunnerService jobRunnerService;
    @Autowired
    protected SpringThreadSafeBeanFactory beanFactory;
    @Autowired
    protected LicensingService licensingService;

    protected String beanName;

    /**
     * Looks up the named bean, casts it to JobObjectAction and sets its activity. A bean of
     * another type throws ClassCastException before the activity is set.
     */
    public JobObjectAction create(final EventConstants.ACTIVITY type, final String beanName) {
        final JobObjectAction jobObjectAction = (JobObjectAction) beanFactory.getBean(beanName);
        jobObjectAction.setActivityType(type);

        return jobObjectAction;
    }

    @Override
    public void setBeanName(final String name) {
        beanName = name;
    }

    @Override
    public boolean hasDataCopy() {
        return true;
    }

}
