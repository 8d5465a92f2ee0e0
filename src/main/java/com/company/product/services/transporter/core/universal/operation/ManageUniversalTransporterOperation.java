/*
 * Creates and updates universal-type transporter hosts from the request objects in the call
 * package. deploy and add each copy the request's common fields onto a new TransporterHost, attach
 * deployment info for the supplied discovery targets, reset its state, save it through gr and log
 * the creation; add also publishes a TransporterAddedEvent. updateDeploymentInfo overrides a
 * superclass hook and merges one new discovery target into an already stored host, reloading its
 * stored deployment info through gr before appending to it. Any failure in these three methods
 * surfaces as a checked service exception that wraps the cause.
 */
package com.company.product.services.transporter.core.universal.operation;

import com.company.product.hypervisors.hyperv.transporter.core.model.HypervDeploymentInfo;
import com.company.product.hypervisors.oraclerman.transporter.core.model.OracleRmanDeploymentInfo;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.event.TransporterAddedEvent;
import com.company.product.services.transporter.core.operation.AbstractManageTransporterOperation;
import com.company.product.services.transporter.core.universal.UniversalTransporterServiceException;
import com.company.product.services.transporter.core.universal.call.AddUniversalTransporterRequest;
import com.company.product.services.transporter.core.universal.call.DeployUniversalTransporterRequest;
import com.company.product.services.transporter.core.universal.call.UpdateUniversalTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;

/**
 * Spring component; gr and alerter are inherited from AbstractManageTransporterOperation and are
 * used here for saving, reading and logging.
 */
@Component
public class ManageUniversalTransporterOperation extends AbstractManageTransporterOperation {

    /**
     * Builds a host holding exactly the request's Hyper-V host and starting from the
     * after-initial-deployment state; unlike add, it publishes no added event.
     */
    public EditTransporterResponse deploy(DeployUniversalTransporterRequest request) throws UniversalTransporterServiceException {
        try {
            // Runs before the entity is built, so a refused add creates and saves nothing;
            // anything it throws is wrapped by the catch below.
            assertCanAdd();

            TransporterHost th = new TransporterHost();

            th
                    .setType(TransporterHost.TYPE.UNIVERSAL)
                    .setName(request.getName())
                    .setDescription(request.getDescription())
                    .setHost(request.getHost())
                    .setPort(request.getPort())
                    .setDataPortRangeStart(request.getDataPortRangeStart())
                    .setDataPortRangeEnd(request.getDataPortRangeEnd())
                    .setLoadFactor(request.getLoadFactor())
                    .setAdditionalLoadFactor(request.getAdditionalLoadFactor())
                    .setLoggingLevel(request.getLoggingLevel());

            StateInfo si = StateInfo.createAfterInitialDeploymentState();
            HypervDeploymentInfo hypervDeploymentInfo = new HypervDeploymentInfo();
            // Unlike add, the Hyper-V info is created and filled without looking at the request
            // first, so a deployed host always carries Hyper-V deployment info.
            hypervDeploymentInfo.addHypervHost(request.getHypervHost());
            RuntimeInfo ri = new RuntimeInfo();

            // The local flag feeds both setLocal and setMonitorAddressChanges, so a local host
            // also monitors address changes and a non-local one does not.
            th
                    .setHypervDeploymentInfo(hypervDeploymentInfo)
                    .setStateInfo(si)
                    .setRuntimeInfo(ri)
                    .setLocal(request.getLocal())
                    .setMonitorAddressChanges(request.getLocal())
                    .setPreventModification(request.getPreventModification())
                    .setFirewalled(request.getFirewalled())
                    .setAdded(DatetimeUtils.getCurrentDatetime());

            // applyEditChanges runs after every field is set so it sees the full configuration;
            // the updated time is stamped after it, and the state is then forced to OK with status
            // NONE, no alert and zero progress.
            th.applyEditChanges();
            th.setUpdated(DatetimeUtils.getCurrentDatetime());
            th.getStateInfo().setAlert(null).setStatus(StateInfo.STATUS.NONE).setState(Stateful.STATE.OK).setProgress(0);

            // The saved instance replaces the local one, so the log line and the response use what
            // the repository returned.
            th = gr.save(th);

            alerter.l7info(Options.prefixedBy(th), "services.transporter.created", th.getName(), th.toString());

            return new EditTransporterResponse(th);
        } catch (Throwable t) {
            // Catching Throwable wraps errors as well as exceptions, including anything thrown by
            // assertCanAdd or the save.
            throw new UniversalTransporterServiceException(t);
        }
    }

    /**
     * Accepts any mix of the three optional targets: each non-null one gets its own deployment
     * info and each null one leaves that slot null, so a request with only a physical machine
     * yields a host with physical info and null Hyper-V and RMAN info.
     */
    public EditTransporterResponse add(AddUniversalTransporterRequest request) throws UniversalTransporterServiceException {
        try {
            assertCanAdd();

            TransporterHost th = new TransporterHost();
            th
                    .setType(TransporterHost.TYPE.UNIVERSAL)
                    .setName(request.getName())
                    .setDescription(request.getDescription())
                    .setHost(request.getHost())
                    .setPort(request.getPort())
                    .setDataPortRangeStart(request.getDataPortRangeStart())
                    .setDataPortRangeEnd(request.getDataPortRangeEnd())
                    .setLoadFactor(request.getLoadFactor())
                    .setAdditionalLoadFactor(request.getAdditionalLoadFactor())
                    .setLoggingLevel(request.getLoggingLevel());

            // Starts from the after-initial-creation state, whose alert, status, state and
            // progress are overwritten further down.
            StateInfo si = StateInfo.createAfterInitialCreationState();
            HypervDeploymentInfo hypervDeploymentInfo = null;
            OracleRmanDeploymentInfo oracleRmanDeploymentInfo = null;
            PhysicalDeploymentInfo physicalDeploymentInfo = null;
            if (request.getHypervHost() != null) {
                hypervDeploymentInfo = new HypervDeploymentInfo();
                hypervDeploymentInfo.addHypervHost(request.getHypervHost());
            }
            if (request.getOracleRmanDiscoveryItem() != null) {
                oracleRmanDeploymentInfo = new OracleRmanDeploymentInfo();
                oracleRmanDeploymentInfo.addDiscoveryItem(request.getOracleRmanDiscoveryItem());
            }
            if (request.getPhysicalMachine() != null) {
                physicalDeploymentInfo = new PhysicalDeploymentInfo();
                physicalDeploymentInfo.setPhysicalMachine(request.getPhysicalMachine());
            }
            RuntimeInfo ri = new RuntimeInfo();

            th
                    .setPhysicalDeploymentInfo(physicalDeploymentInfo)
                    .setHypervDeploymentInfo(hypervDeploymentInfo)
                    .setOracleRmanDeploymentInfo(oracleRmanDeploymentInfo)
                    .setStateInfo(si)
                    .setRuntimeInfo(ri)
                    .setLocal(request.getLocal())
                    .setMonitorAddressChanges(request.getLocal())
                    .setPreventModification(request.getPreventModification())
                    .setFirewalled(request.getFirewalled())
                    .setAdded(DatetimeUtils.getCurrentDatetime());

            th.applyEditChanges();
            th.setUpdated(DatetimeUtils.getCurrentDatetime());
            th.getStateInfo().setAlert(null).setStatus(StateInfo.STATUS.NONE).setState(Stateful.STATE.OK).setProgress(0);

            th = gr.save(th);

            alerter.l7info(Options.prefixedBy(th), "services.transporter.created", th.getName(), th.toString());
            // Only add publishes this event, and it does so after the save, so listeners receive
            // the persisted host.
            alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterAddedEvent(th));

            return new EditTransporterResponse(th);
        } catch (Throwable t) {
            throw new UniversalTransporterServiceException(t);
        }
    }

    /**
     * Targets are checked in the order physical machine, Hyper-V host, RMAN item, and only the
     * first non-null one is applied; a request carrying both a machine and a Hyper-V host
     * therefore changes only the physical info.
     */
    @Override
    protected void updateDeploymentInfo(final TransporterHost th, AddTransporterRequest request) throws TransporterServiceException {
        if (request instanceof UpdateUniversalTransporterRequest) {
            UpdateUniversalTransporterRequest updateRequest = (UpdateUniversalTransporterRequest) request;
            if (updateRequest.getPhysicalMachine() != null) {
                // Name, host and the prevent-modification flag are copied only when the host has
                // no Hyper-V or RMAN info and is not a proxy transporter, so a host already tied
                // to another target keeps these values.
                if (th.getHypervDeploymentInfo() == null && th.getOracleRmanDeploymentInfo() == null && th.getIsProxyTransporter() == false) {
                    th
                            .setName(request.getName())
                            .setHost(request.getHost())
                            .setPreventModification(request.getPreventModification());
                }
                // Physical info is set only when absent; if the host already has some, it is kept
                // and the request's machine is ignored.
                if (th.getPhysicalDeploymentInfo() == null) {
                    PhysicalDeploymentInfo physicalDeploymentInfo = new PhysicalDeploymentInfo()
                            .setPhysicalMachine(((UpdateUniversalTransporterRequest) request).getPhysicalMachine());

                    th.setPhysicalDeploymentInfo(physicalDeploymentInfo);
                }
            } else if (updateRequest.getHypervHost() != null) {
                try {
                    HypervDeploymentInfo deploymentInfo;
                    // A host without Hyper-V info gets a fresh one; otherwise the stored info is
                    // read inside gr.readAndReturn, where th is reattached and its host collection
                    // initialized before the closure returns it for appending.
                    if (th.getHypervDeploymentInfo() == null) {
                        deploymentInfo = new HypervDeploymentInfo();
                    } else {
                        deploymentInfo = gr.readAndReturn(new ExecuteAndReturnClosure() {
                            @SuppressWarnings("unchecked")
                            @Override
                            public <T> T execute() {
                                TransporterHost localTh = gr.reattach(th);
                                gr.initialize(localTh.getHypervDeploymentInfo().getHypervHosts());
                                return (T) localTh.getHypervDeploymentInfo();
                            }
                        });
                    }
                    // This branch never changes the name, host or prevent-modification flag; it
                    // only appends the host and stores the merged info back on th.
                    deploymentInfo.addHypervHost(updateRequest.getHypervHost());
                    th.setHypervDeploymentInfo(deploymentInfo);
                } catch (Throwable t) {
                    // Read or merge failures are wrapped in the general
                    // TransporterServiceException, not the universal one used by add and deploy.
                    throw new TransporterServiceException(t);
                }
            } else if (updateRequest.getOracleRmanDiscoveryItem() != null) {
                try {
                    // Unlike the physical branch, this copy does not check the proxy flag; it
                    // depends only on Hyper-V and physical info being absent.
                    if (th.getHypervDeploymentInfo() == null && th.getPhysicalDeploymentInfo() == null) {
                        th
                                .setName(request.getName())
                                .setHost(request.getHost())
                                .setPreventModification(request.getPreventModification());
                    }

                    OracleRmanDeploymentInfo deploymentInfo;
                    // Same load-or-create step as the Hyper-V branch, here initializing the
                    // discovery item collection before the new item is appended.
                    if (th.getOracleRmanDeploymentInfo() == null) {
                        deploymentInfo = new OracleRmanDeploymentInfo();
                    } else {
                        deploymentInfo = gr.readAndReturn(new ExecuteAndReturnClosure() {
                            @SuppressWarnings("unchecked")
                            @Override
                            public <T> T execute() {
                                TransporterHost localTh = gr.reattach(th);
                                gr.initialize(localTh.getOracleRmanDeploymentInfo().getDiscoveryItems());
                                return (T) localTh.getOracleRmanDeploymentInfo();
                            }
                        });
                    }
                    deploymentInfo.addDiscoveryItem(updateRequest.getOracleRmanDiscoveryItem());

                    th.setOracleRmanDeploymentInfo(deploymentInfo);
                } catch (Throwable t) {
                    throw new TransporterServiceException(t);
                }
            }
        } else {
            // Any other request type is rejected with a localized message; an update request with
            // no target set changes nothing and throws nothing.
            throw new TransporterServiceException(Lang.get("services.transporter.is.not.instance.of"));
        }
    }
}
