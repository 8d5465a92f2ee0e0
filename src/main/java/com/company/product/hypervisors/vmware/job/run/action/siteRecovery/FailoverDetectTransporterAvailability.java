/*
 * For failover, detection works on the replication job objects from the action run context exactly
 * as given, with no target rewriting, unlike failback.
 */
package com.company.product.hypervisors.vmware.job.run.action.siteRecovery;

import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryVmwareFailoverDetectTransporterAvailability")
@Scope("prototype")
public class FailoverDetectTransporterAvailability extends AbstractDetectTransporterAvailability {

    @Override
    List<? extends SourceObject> getSourceObjects(RunSiteRecoveryActionRequest request) {
        return request.getActionRunContext().getReplicationJobObjects();
    }

}
