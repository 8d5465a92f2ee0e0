/*
 * Supplies the AWS-specific details that the shared job volatile-object listener works with when
 * it handles a report creation request. The constructor passes the common services, job and
 * activity to the base class. It keeps one discovery item and one region for each side of the
 * copy, and either side may be absent. getObjectInfo reads the request's role hint to choose the
 * source or target pair, reattaches that discovery item through the resolver, and returns an
 * AwsVolatileObjectInfo carrying its id, the region and the activity. getHvType and
 * getIntegrationObjectType return fixed AWS values.
 */
package com.company.product.hypervisors.aws.job.run.action.listener;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.volatiles.AwsVolatileObjectInfo;
import com.company.product.hypervisors.aws.volatiles.AwsVolatileObjectServiceIntegration;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.AbstractJobVolatileObjectListener;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;

public class AwsJobVolatileObjectListener extends AbstractJobVolatileObjectListener {

    private final GenericResolver gr;
    private final AwsDiscoveryItem sourceDi;
    private final AwsDiscoveryItem targetDi;
    private final String sourceRegion;
    private final String targetRegion;

    /**
     * A null discovery item for a side makes getObjectInfo throw FeatureNotSupportedException for
     * any request with that role, and the region for that side is then never read.
     */
    public AwsJobVolatileObjectListener(VolatileObjectService volatileObjectService,
            GenericResolver gr,
            RunAsService runAsService,
            AccountInfo accountInfo,
            Job job,
            @N AwsDiscoveryItem sourceDi,
            @N AwsDiscoveryItem targetDi,
            @N String sourceRegion,
            @N String targetRegion,
            EventConstants.ACTIVITY activity) {
        super(volatileObjectService, runAsService, accountInfo, job, activity);
        this.gr = gr;
        this.sourceDi = sourceDi;
        this.targetDi = targetDi;
        this.sourceRegion = sourceRegion;
        this.targetRegion = targetRegion;
    }

    @Override
    protected VolatileObjectInfo getObjectInfo(ReportCreationRequest request) {
        AwsDiscoveryItem di;
        String region;
        // The role selects the pair. For example, a TARGET request uses targetDi and targetRegion.
        // Any role other than SOURCE or TARGET is rejected with a fixed, untranslated message,
        // while the two null-item cases use localized messages.
        switch (request.getRoleHint().getRole()) {
            case SOURCE:
                if (sourceDi == null) {
                    throw new FeatureNotSupportedException(Lang.get("aws.services.volatile.source.not.supported"));
                }
                di = sourceDi;
                region = sourceRegion;
                break;
            case TARGET:
                if (targetDi == null) {
                    throw new FeatureNotSupportedException(Lang.get("aws.services.volatile.target.not.supported"));
                }
                di = targetDi;
                region = targetRegion;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported job role for volatile object");
        }
        // The stored item is reattached before its id is read, so the id comes from the instance
        // the resolver returns rather than from the one held since construction.
        di = gr.reattach(di);
        VolatileObjectInfo objectInfo = new AwsVolatileObjectInfo()
                .setDiId(di.getId())
                .setRegion(region)
                .setActivity(getActivity());
        return objectInfo;
    }

    @Override
    protected CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.AWS;
    }

    @Override
    protected String getIntegrationObjectType() {
        return AwsVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.PLUGIN_OBJECT.toString();
    }
}
