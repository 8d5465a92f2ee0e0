/*
 * Supplies volatile-object information for vCloud jobs to the shared job volatile-object listener.
 * It keeps discovery items for the source, the target and their two transporters. A report
 * creation request is routed by its role hint to one of these items. The chosen item is passed
 * through the generic resolver's reattach, and its id and the listener's activity go into a
 * VcloudVolatileObjectInfo. The hypervisor type and the integration object type are fixed to
 * vCloud values for the base class.
 */
package com.company.product.hypervisors.vcloud.job.run.action.listener;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.volatiles.VcloudVolatileObjectInfo;
import com.company.product.hypervisors.vcloud.volatiles.VcloudVolatileObjectServiceIntegration;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.AbstractJobVolatileObjectListener;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;

public class VcloudJobVolatileObjectListener extends AbstractJobVolatileObjectListener {

    /**
     * The four discovery items may be null. A request for a role whose item is null is rejected in
     * getObjectInfo rather than at construction.
     */
    private final GenericResolver gr;
    private final VcloudDiscoveryItem sourceDi;
    private final DiscoveryItem sourceTransporterDi;
    private final VcloudDiscoveryItem targetDi;
    private final DiscoveryItem targetTransporterDi;

    /**
     * Volatile service, run-as service, account, job and activity go to the base class. Only the
     * resolver and the four discovery items are kept here.
     */
    public VcloudJobVolatileObjectListener(VolatileObjectService volatileObjectService, GenericResolver gr, RunAsService runAsService,
                                                           AccountInfo accountInfo, Job job,
                                                           @N VcloudDiscoveryItem sourceDi, @N VcloudDiscoveryItem targetDi,
                                                           @N DiscoveryItem sourceTransporterDi,
                                                           @N DiscoveryItem targetTransporterDi,
                                                           EventConstants.ACTIVITY activity) {
        super(volatileObjectService, runAsService, accountInfo, job, activity);
        this.gr = gr;
        this.sourceDi = sourceDi;
        this.targetDi = targetDi;
        this.sourceTransporterDi = sourceTransporterDi;
        this.targetTransporterDi = targetTransporterDi;
    }

    @Override
    protected VolatileObjectInfo getObjectInfo(ReportCreationRequest request) {
        DiscoveryItem di;

        // Each of the four roles selects its own stored discovery item. For example, a
        // TARGET_TRANSPORTER request uses targetTransporterDi.
        switch (request.getRoleHint().getRole()) {
            case SOURCE_TRANSPORTER:
                di = sourceTransporterDi;
                break;
            case TARGET_TRANSPORTER:
                di = targetTransporterDi;
                break;
            case SOURCE:
                di = sourceDi;
                break;
            case TARGET:
                di = targetDi;
                break;
            default:
                // Any other role value is rejected with a fixed, untranslated message.
                throw new FeatureNotSupportedException("unsupported job role for volatile object");
        }

        // Reached when the role is known but no item was supplied for it. The localized message is
        // used here instead of the fixed one.
        if (di == null) {
            throw new FeatureNotSupportedException(Lang.get("vcloud.services.volatile.not.supported"));
        }

        // The item is replaced by the resolver's reattached instance before its id is read, so the
        // id comes from what gr.reattach returns.
        di = gr.reattach(di);

        // Only the discovery item id and the activity from the base class are set. The role itself
        // is not recorded.
        VolatileObjectInfo objectInfo = new VcloudVolatileObjectInfo()
                .setDiId(di.getId())
                .setActivity(getActivity());
        return objectInfo;
    }

    @Override
    protected CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.VCLOUD;
    }

    @Override
    protected String getIntegrationObjectType() {
        // Uses the PLUGIN_OBJECT serialized type name declared by the vCloud volatile integration.
        return VcloudVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.PLUGIN_OBJECT.toString();
    }
}
