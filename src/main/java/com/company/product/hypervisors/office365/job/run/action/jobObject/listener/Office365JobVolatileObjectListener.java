package com.company.product.hypervisors.office365.job.run.action.jobObject.listener;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.volatiles.Office365VolatileObjectInfo;
import com.company.product.hypervisors.physical.volatiles.PhysicalVolatileObjectServiceIntegration;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.AbstractJobVolatileObjectListener;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;

/**
 * Records the objects an Office 365 plugin job creates, with the tenant of the role they belong
 * to.
 */
public class Office365JobVolatileObjectListener extends AbstractJobVolatileObjectListener {
    private final GenericResolver gr;
    private final Office365DiscoveryItem sourceDi;
    private final Office365DiscoveryItem targetDi;

    public Office365JobVolatileObjectListener(VolatileObjectService volatileObjectService, GenericResolver gr,
                                              RunAsService runAsService, AccountInfo accountInfo,
                                              Job job, @N Office365DiscoveryItem sourceDi, @N Office365DiscoveryItem targetDi,
                                              EventConstants.ACTIVITY activity) {
        super(volatileObjectService, runAsService, accountInfo, job, activity);
        this.gr = gr;
        this.sourceDi = sourceDi;
        this.targetDi = targetDi;
    }

    @Override
    protected VolatileObjectInfo getObjectInfo(ReportCreationRequest request) {
        Office365DiscoveryItem di;
        switch (request.getRoleHint().getRole()) {
            case SOURCE:
                di = sourceDi;
                break;
            case TARGET:
                di = targetDi;
                break;
            default:
                di = null;
        }
        if (di == null) {
            throw new FeatureNotSupportedException("unsupported job role for volatile object");
        }
        return new Office365VolatileObjectInfo().setDiId(gr.reattach(di).getId()).setActivity(getActivity());
    }

    @Override
    protected CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.OFFICE365;
    }

    @Override
    protected String getIntegrationObjectType() {
        return PhysicalVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.PLUGIN_OBJECT.toString();
    }
}
