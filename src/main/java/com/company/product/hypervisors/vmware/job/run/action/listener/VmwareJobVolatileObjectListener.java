/*
 * Resolves which VMware discovery item a volatile-object report refers to, for the base
 * volatile-object listener. The four items (source, target and their transporters) are kept from
 * construction. getObjectInfo maps the role hint of a ReportCreationRequest to one of them,
 * rejects unknown roles and absent items, and reattaches the item through the GenericResolver. It
 * then returns VMware volatile object info carrying the item's id and the listener's activity. The
 * hypervisor type and the serialized object type are fixed to VMware's plugin object.
 */
package com.company.product.hypervisors.vmware.job.run.action.listener;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.volatiles.VmwareVolatileObjectInfo;
import com.company.product.hypervisors.vmware.volatiles.VmwareVolatileObjectServiceIntegration;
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

public class VmwareJobVolatileObjectListener extends AbstractJobVolatileObjectListener {
    /**
     * Used only in getObjectInfo, to reattach the chosen discovery item before its id is read.
     */
    private final GenericResolver gr;
    private final VmwareDiscoveryItem sourceDi;
    private final VmwareDiscoveryItem sourceTransporterDi;
    private final VmwareDiscoveryItem targetDi;
    private final VmwareDiscoveryItem targetTransporterDi;
    /**
     * The parameter order is source, target, source transporter, target transporter, which differs
     * from the field order, so positional callers must follow it. Any of the four items may be
     * null; that only fails later, when a report asks for that role.
     */
    public VmwareJobVolatileObjectListener(VolatileObjectService volatileObjectService,
                                            GenericResolver gr,
                                            RunAsService runAsService,
                                            AccountInfo runner,
                                            Job job,
                                            @N VmwareDiscoveryItem sourceDi,
                                            @N VmwareDiscoveryItem targetDi,
                                            @N VmwareDiscoveryItem sourceTransporterDi,
                                            @N VmwareDiscoveryItem targetTransporterDi,
                                            EventConstants.ACTIVITY activity) {
        super(volatileObjectService, runAsService, runner, job, activity);

        this.gr = gr;
        this.sourceDi = sourceDi;
        this.targetDi = targetDi;
        this.sourceTransporterDi = sourceTransporterDi;
        this.targetTransporterDi = targetTransporterDi;
    }
    @Override
    protected VolatileObjectInfo getObjectInfo(ReportCreationRequest request) {
        VmwareDiscoveryItem di;

        // Exactly four roles are mapped, each to the item stored for it.
        switch (request.getRoleHint().getRole()) {
            case SOURCE_TRANSPORTER: {
                di = sourceTransporterDi;
                break;
            }
            case TARGET_TRANSPORTER: {
                di = targetTransporterDi;
                break;
            }
            case SOURCE: {
                di = sourceDi;
                break;
            }
            case TARGET: {
                di = targetDi;
                break;
            }
            default:
                // Any other role is rejected with a fixed, non-localized message before the null
                // check runs.
                throw new FeatureNotSupportedException("unsupported job role for volatile object");
        }

        // A role whose item was passed as null gets a separate, localized error, so callers can
        // tell an absent item from an unknown role.
        if (di == null) {
            throw new FeatureNotSupportedException(Lang.get("vmware.services.volatile.not.supported"));
        }

        // The item is replaced by the reattached instance from the resolver, and its id is read
        // from that instance.
        di = gr.reattach(di);

        // The activity comes from the base class, which received it in the constructor.
        VolatileObjectInfo objectInfo = new VmwareVolatileObjectInfo().setDiId(di.getId()).setActivity(getActivity());

        return objectInfo;
    }

    @Override
    protected CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.VMWARE;
    }

    @Override
    protected String getIntegrationObjectType() {
        // Tells the base class to serialize these objects as the VMware integration's plugin
        // object type.
        return VmwareVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.PLUGIN_OBJECT.toString();
    }
}
