/*
 * Supplies volatile-object info for a physical job: given a report request, it picks the source or
 * target discovery item by the request's role, reattaches it through the generic resolver and
 * returns a physical info holding that item's id and the listener's activity. It also reports the
 * physical hypervisor type and the plugin-object serialized type to its base listener. Either
 * discovery item may be null, in which case requests for that role are refused.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.listener;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.volatiles.PhysicalVolatileObjectInfo;
import com.company.product.hypervisors.physical.volatiles.PhysicalVolatileObjectServiceIntegration;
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

/**
 * Listener for volatile infos related to backup/recovery of physical. Builds infos from discovery item.
 */
public class PhysicalJobVolatileObjectListener extends AbstractJobVolatileObjectListener {

    private final GenericResolver gr;

    /**
     * Null makes every SOURCE-role request throw FeatureNotSupportedException.
     */
    private final PhysicalDiscoveryItem sourceDi;

    /**
     * Null makes every TARGET-role request throw FeatureNotSupportedException.
     */
    private final PhysicalDiscoveryItem targetDi;

    public PhysicalJobVolatileObjectListener(final VolatileObjectService volatileObjectService, final GenericResolver gr,
        final RunAsService runAsService, final AccountInfo accountInfo, final Job job,
        @N final PhysicalDiscoveryItem sourceDi, @N final PhysicalDiscoveryItem targetDi, final EventConstants.ACTIVITY activity) {
        super(volatileObjectService, runAsService, accountInfo, job, activity);
        this.gr = gr;
        this.sourceDi = sourceDi;
        this.targetDi = targetDi;
    }

    @Override
    protected VolatileObjectInfo getObjectInfo(final ReportCreationRequest request) {
        final PhysicalDiscoveryItem di;
        // The request's role hint decides which item to use; any role other than SOURCE or TARGET
        // is rejected with a plain, non-localized message.
        switch (request.getRoleHint().getRole()) {
            case SOURCE:
                if (sourceDi == null) {
                    // The message is looked up in the current language before throwing.
                    throw new FeatureNotSupportedException(Lang.get("physical.services.volatile.source.not.supported"));
                }
                di = sourceDi;
                break;
            case TARGET:
                if (targetDi == null) {
                    throw new FeatureNotSupportedException(Lang.get("physical.services.volatile.target.not.supported"));
                }
                di = targetDi;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported job role for volatile object");
        }
        // The stored item is passed through the resolver's reattach, and the id is read from the
        // returned instance rather than the stored one.
        final PhysicalDiscoveryItem attachedDi = this.gr.reattach(di);
        // Only the id and the activity from the base listener go into the info; the discovery item
        // itself is not carried.
        final VolatileObjectInfo objectInfo = new PhysicalVolatileObjectInfo().setDiId(attachedDi.getId()).setActivity(
            getActivity());
        return objectInfo;
    }

    @Override
    protected CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.PHYSICAL;
    }

    @Override
    protected String getIntegrationObjectType() {
        return PhysicalVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.PLUGIN_OBJECT.toString();
    }

}
