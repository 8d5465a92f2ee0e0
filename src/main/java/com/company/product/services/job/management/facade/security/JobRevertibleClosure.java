/*
 * Spring service that applies a revert closure when the job type and editor step may not be
 * edited, and otherwise returns the target untouched.
 */
package com.company.product.services.job.management.facade.security;

import com.company.product.api.constants.ApiConstants;

import org.springframework.stereotype.Service;

@Service
public class JobRevertibleClosure {

    public <T, D> D runAs(ApiConstants.JOB_TYPE jobType, ApiConstants.JOB_EDITOR_STEPS jobEditStep, T source, D target, Revertible closure) {
        if (!JobSecurityCheckService.canEdit(jobType, jobEditStep)) {
            return (D) closure.revert(source, target);
        }

        return target;
    }
}
