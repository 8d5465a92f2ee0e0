/*
 * Adapts the shared job volatile-object listener to NAS jobs. The constructor passes the volatile
 * object service, run-as service, account, job and activity to the superclass, and keeps the
 * resolver and the source and target discovery items locally. The three overrides supply the
 * NAS-specific answers the superclass asks for: the object info, the hypervisor type and the
 * integration object type name.
 */
package com.company.product.hypervisors.nas.job.run.action.jobObject.listener;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.physical.volatiles.PhysicalVolatileObjectServiceIntegration;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.AbstractJobVolatileObjectListener;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;

public class NasJobVolatileObjectListener extends AbstractJobVolatileObjectListener {
    private final GenericResolver gr;
    private final NasDiscoveryItem sourceDi;
    private final NasDiscoveryItem targetDi;

    public NasJobVolatileObjectListener(VolatileObjectService volatileObjectService, GenericResolver gr,
                                        RunAsService runAsService, AccountInfo accountInfo,
                                        Job job, @N NasDiscoveryItem sourceDi, @N NasDiscoveryItem targetDi,
                                        EventConstants.ACTIVITY activity) {
        // Only these five values go to the superclass; the resolver and both discovery items stay
        // in this subclass's own fields.
        super(volatileObjectService, runAsService, accountInfo, job, activity);
        this.gr = gr;
        this.sourceDi = sourceDi;
        this.targetDi = targetDi;
    }

    @Override
    protected VolatileObjectInfo getObjectInfo(ReportCreationRequest request) {
        // Whatever the request holds, the superclass receives null as the object info from this
        // listener.
        return null;
    }

    @Override
    protected CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.NAS;
    }

    @Override
    protected String getIntegrationObjectType() {
        // NAS objects are tagged with the same type string as the physical integration's
        // PLUGIN_OBJECT objects, taken from that enum's toString.
        return PhysicalVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.PLUGIN_OBJECT.toString();
    }
}
