/*
 * Gives the base failback locking action the VID of the VM to lock. Here that is the source VID of
 * the job object's source object.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FailbackLockResources.BEAN_NAME)
@Scope("prototype")
public class FailbackLockResources extends AbstractFailbackLockResources {

    public static final String BEAN_NAME = "FailbackLockResources";

    @Override
    public String getSourceVid(RunJobObjectActionRequest request) {
        return request.getContext().getSourceObject().getSourceVid();
    }
}
