/*
 * Prototype-scoped Spring bean, registered under its BEAN_NAME constant, that supplies two hooks
 * to its abstract base: the set of supported job types and the source vid of the job object being
 * refreshed.
 */
package com.company.product.services.job.run.processing.action.jobObject.refresh;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.jobObject.AbstractRefreshJobObjectResources;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RefreshJobObjectResources.BEAN_NAME)
@Scope("prototype")
public class RefreshJobObjectResources extends AbstractRefreshJobObjectResources {
    public static final String BEAN_NAME = "RefreshJobObjectResources";

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return null;
    }

    @Override
    public String getSourceVid(RunJobObjectActionRequest request) {
        // The vid is read from the source object held in the request's context, so the request,
        // its context and that source object must all be non-null here.
        return request.getContext().getSourceObject().getSourceVid();
    }
}
