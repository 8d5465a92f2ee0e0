/*
 * Supplies the Hyper-V details the shared job volatile-object listener needs to create a volatile
 * object report. It holds a discovery item and a host for each of four job roles: source, target,
 * and the transporter on each side. Any of these may be null. When a report creation request
 * arrives, getObjectInfo picks the pair matching the request's role hint. It reattaches the
 * discovery item through the resolver and packages its id, the host id and the current activity.
 */
package com.company.product.hypervisors.hyperv.job.run.action.listener;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.volatiles.HypervVolatileObjectInfo;
import com.company.product.hypervisors.hyperv.volatiles.HypervVolatileObjectServiceIntegration;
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

public class HypervJobVolatileObjectListener extends AbstractJobVolatileObjectListener {
    /**
     * Resolver used only to reattach the chosen discovery item before its id is read.
     */
    private final GenericResolver gr;
    /**
     * The constructor takes these as source, target, source transporter, target transporter, which
     * is not the field order. Check each assignment when adding or reordering roles.
     */
    private final HypervDiscoveryItem sourceDi;
    private final HypervDiscoveryItem sourceTransporterDi;
    private final HypervDiscoveryItem targetDi;
    private final HypervDiscoveryItem targetTransporterDi;
    private final HypervHost sourceHost;
    private final HypervHost sourceTransporterHost;
    private final HypervHost targetHost;
    private final HypervHost targetTransporterHost;

    public HypervJobVolatileObjectListener(VolatileObjectService volatileObjectService,
                                           GenericResolver gr,
                                           RunAsService runAsService,
                                           AccountInfo accountInfo,
                                           Job job,
                                           @N HypervDiscoveryItem sourceDi,
                                           @N HypervDiscoveryItem targetDi,
                                           @N HypervDiscoveryItem sourceTransporterDi,
                                           @N HypervDiscoveryItem targetTransporterDi,
                                           @N HypervHost sourceHost,
                                           @N HypervHost targetHost,
                                           @N HypervHost sourceTransporterHost,
                                           @N HypervHost targetTransporterHost,
                                           EventConstants.ACTIVITY activity) {
        super(volatileObjectService, runAsService, accountInfo, job, activity);
        this.gr = gr;
        this.sourceDi = sourceDi;
        this.targetDi = targetDi;
        this.sourceTransporterDi = sourceTransporterDi;
        this.targetTransporterDi = targetTransporterDi;
        this.sourceHost = sourceHost;
        this.targetHost = targetHost;
        this.sourceTransporterHost = sourceTransporterHost;
        this.targetTransporterHost = targetTransporterHost;
    }

    /**
     * Maps the request's role to a discovery item and host. For example, a TARGET_TRANSPORTER
     * request yields targetTransporterDi and targetTransporterHost. A role outside the four
     * handled ones, or a role whose discovery item is null, ends in FeatureNotSupportedException
     * instead of a report.
     */
    @Override
    protected VolatileObjectInfo getObjectInfo(ReportCreationRequest request) {
        HypervDiscoveryItem di;
        HypervHost host;
        switch (request.getRoleHint().getRole()) {
            case SOURCE_TRANSPORTER:
                di = sourceTransporterDi;
                host = sourceTransporterHost;
                break;
            case TARGET_TRANSPORTER:
                di = targetTransporterDi;
                host = targetTransporterHost;
                break;
            case SOURCE:
                di = sourceDi;
                host = sourceHost;
                break;
            case TARGET:
                di = targetDi;
                host = targetHost;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported job role for volatile object");
        }
        // Only the discovery item is checked here. A null item means volatile objects are not
        // supported for that role, and this message is localized, unlike the one in the default
        // branch.
        if (di == null) {
            throw new FeatureNotSupportedException(Lang.get("hyperv.services.volatile.not.supported"));
        }
        // The id is read from the instance returned by the resolver, which replaces the reference
        // passed to the constructor for the rest of this call.
        di = gr.reattach(di);
        VolatileObjectInfo objectInfo = new HypervVolatileObjectInfo()
                .setDiId(di.getId())
                .setHostId(host.getId())
                .setActivity(getActivity());
        return objectInfo;
    }

    /**
     * Always reports the Hyper-V type to the base listener, whatever the role.
     */
    @Override
    protected CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.HYPERV;
    }

    @Override
    protected String getIntegrationObjectType() {
        // Names the serialized object type this listener's objects are registered under: the
        // plugin-object type of the Hyper-V volatile object integration.
        return HypervVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.PLUGIN_OBJECT.toString();
    }
}
