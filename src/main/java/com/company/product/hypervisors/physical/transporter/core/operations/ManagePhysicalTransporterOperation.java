/*
 * Builds and saves the PHYSICAL transporters of physical machines and Oracle RMAN hosts, and
 * updates them on edit. deploy and add share the same path: assertCanAdd, then create, then a
 * response around the saved host. They differ only in the initial StateInfo, and add also raises a
 * TransporterAddedEvent. updateDeploymentInfo is the base-class hook for edits, and it attaches
 * deployment info taken from the update request.
 */
package com.company.product.hypervisors.physical.transporter.core.operations;

import com.company.product.hypervisors.oraclerman.transporter.core.model.OracleRmanDeploymentInfo;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterServiceException;
import com.company.product.hypervisors.physical.transporter.core.call.AddPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.call.DeployPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.call.UpdatePhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.event.TransporterAddedEvent;
import com.company.product.services.transporter.core.operation.AbstractManageTransporterOperation;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;

/**
 * Creates and updates the transporters installed on physical machines (and on Oracle database hosts).
 */
@Component
public class ManagePhysicalTransporterOperation extends AbstractManageTransporterOperation {

    /**
     * A transporter that is still to be installed on the machine: it starts in the after-deployment state.
     */
    public EditTransporterResponse deploy(DeployPhysicalTransporterRequest request) throws PhysicalTransporterServiceException {
        try {
            // The check runs before anything is built, so a refusal leaves nothing created or
            // saved.
            assertCanAdd();
            // Each kind of deployment info is built only when the request carries its machine or
            // discovery item; with neither, the transporter has no deployment info at all.
            TransporterHost th = create(request, StateInfo.createAfterInitialDeploymentState(), request.getPhysicalMachine() == null ? null
                    : new PhysicalDeploymentInfo().setPhysicalMachine(request.getPhysicalMachine()), request.getOracleRmanDiscoveryItem() == null ? null
                    : new OracleRmanDeploymentInfo().addDiscoveryItem(request.getOracleRmanDiscoveryItem()));
            // The response wraps the saved instance that create returns.
            return new EditTransporterResponse(th);
        } catch (Throwable t) {
            throw new PhysicalTransporterServiceException(t);
        }
    }

    /**
     * A transporter that is installed already.
     */
    public EditTransporterResponse add(AddPhysicalTransporterRequest request) throws PhysicalTransporterServiceException {
        try {
            // Same gate as deploy; only the starting StateInfo and the event below differ.
            assertCanAdd();
            TransporterHost th = create(request, StateInfo.createAfterInitialCreationState(), request.getPhysicalMachine() == null ? null
                    : new PhysicalDeploymentInfo().setPhysicalMachine(request.getPhysicalMachine()), request.getOracleRmanDiscoveryItem() == null ? null
                    : new OracleRmanDeploymentInfo().addDiscoveryItem(request.getOracleRmanDiscoveryItem()));
            // The event is raised only here, after create has saved the host, and never for
            // deploy.
            alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterAddedEvent(th));
            return new EditTransporterResponse(th);
        } catch (Throwable t) {
            throw new PhysicalTransporterServiceException(t);
        }
    }

    /**
     * Copies the request onto a new PHYSICAL host, attaches the infos and the state, applies the
     * edits, stamps it, resets the state fields and saves it, in that order.
     */
    private TransporterHost create(AddTransporterRequest request, StateInfo stateInfo, PhysicalDeploymentInfo physicalDeploymentInfo,
                                   OracleRmanDeploymentInfo oracleRmanDeploymentInfo) {
        // The type is always PHYSICAL, even when only Oracle RMAN info is attached.
        TransporterHost th = new TransporterHost()
                .setType(TransporterHost.TYPE.PHYSICAL)
                .setName(request.getName())
                .setDescription(request.getDescription())
                .setHost(request.getHost())
                .setPort(request.getPort())
                .setDataPortRangeStart(request.getDataPortRangeStart())
                .setDataPortRangeEnd(request.getDataPortRangeEnd())
                .setLoadFactor(request.getLoadFactor())
                .setAdditionalLoadFactor(request.getAdditionalLoadFactor())
                .setLoggingLevel(request.getLoggingLevel());
        // Address change monitoring is set from getLocal, so it always equals the local flag.
        th.setPhysicalDeploymentInfo(physicalDeploymentInfo)
                .setOracleRmanDeploymentInfo(oracleRmanDeploymentInfo)
                .setStateInfo(stateInfo)
                .setRuntimeInfo(new RuntimeInfo())
                .setLocal(request.getLocal())
                .setMonitorAddressChanges(request.getLocal())
                .setPreventModification(request.getPreventModification())
                .setFirewalled(request.getFirewalled())
                .setAdded(DatetimeUtils.getCurrentDatetime());
        // Runs before setUpdated and the state line below, so the values set there are the ones
        // that get saved, whatever applyEditChanges did to them.
        th.applyEditChanges();
        th.setUpdated(DatetimeUtils.getCurrentDatetime());
        // Whichever StateInfo was passed in, these four fields end as no alert, status NONE, state
        // OK and progress 0.
        th.getStateInfo().setAlert(null).setStatus(StateInfo.STATUS.NONE).setState(Stateful.STATE.OK).setProgress(0);
        // The instance returned by save replaces th, so the alert, the response and the event all
        // use the saved one.
        th = gr.save(th);
        alerter.l7info(Options.prefixedBy(th), "services.transporter.created", th.getName(), th.toString());
        return th;
    }

    /**
     * A machine or database host is added to the transporter unless it already serves one of that kind.
     */
    @Override
    protected void updateDeploymentInfo(TransporterHost th, AddTransporterRequest request) throws TransporterServiceException {
        // Only an UpdatePhysicalTransporterRequest is accepted; any other request fails with a
        // localized TransporterServiceException before anything changes.
        if (!(request instanceof UpdatePhysicalTransporterRequest)) {
            throw new TransporterServiceException(Lang.get("services.transporter.is.not.instance.of"));
        }
        UpdatePhysicalTransporterRequest updateRequest = (UpdatePhysicalTransporterRequest) request;
        // A machine is attached only when the transporter has none; an existing machine is kept
        // and the request's machine is ignored.
        if (updateRequest.getPhysicalMachine() != null && th.getPhysicalDeploymentInfo() == null) {
            th.setPhysicalDeploymentInfo(new PhysicalDeploymentInfo().setPhysicalMachine(updateRequest.getPhysicalMachine()));
        }
        // Discovery items are always added, never replaced; the Oracle RMAN info is created on
        // first use, and a repeated item is passed to addDiscoveryItem as well.
        if (updateRequest.getOracleRmanDiscoveryItem() != null) {
            if (th.getOracleRmanDeploymentInfo() == null) {
                th.setOracleRmanDeploymentInfo(new OracleRmanDeploymentInfo());
            }
            th.getOracleRmanDeploymentInfo().addDiscoveryItem(updateRequest.getOracleRmanDiscoveryItem());
        }
    }
}
