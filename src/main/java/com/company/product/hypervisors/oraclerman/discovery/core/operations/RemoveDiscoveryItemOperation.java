/*
 * Removes the Oracle RMAN content tied to a discovery item, as the item-contents hook of the
 * generic removal operation. In one resolver write it deletes referencing transporter hosts whose
 * deploy is still pending. It detaches the item from the other hosts and finally removes the
 * item's database record. A host left with no hyperv, physical or Oracle RMAN references may be
 * modified again and becomes GENERIC. Any failure is wrapped in
 * HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.operations;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDatabaseService;
import com.company.product.hypervisors.oraclerman.transporter.core.OracleRmanTransporterHostService;
import com.company.product.hypervisors.oraclerman.transporter.core.model.OracleRmanDeploymentInfo;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("OracleRmanRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<OracleRmanDiscoveryItem> {

    @Autowired private OracleRmanDatabaseService oracleRmanDatabaseService;
    @Autowired private OracleRmanTransporterHostService oracleRmanTransporterHostService;
    @Autowired private TransporterHostService transporterHostService;


    @Override
    protected void removeDiscoveryItemContents(OracleRmanDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            gr.write(() -> {
                OracleRmanDiscoveryItem localDiscoveryItem = gr.reattach(discoveryItem);
                // The database is looked up first but removed only after all transporter hosts are
                // handled.
                OracleRmanDatabase database = oracleRmanDatabaseService.getByDi(localDiscoveryItem);
                List<TransporterHost> transporters = oracleRmanTransporterHostService.getTransportersByDi(localDiscoveryItem);
                if (transporters.size() > 0) {
                    for (TransporterHost transporterHost : transporters) {
                        // A host whose deploy is still pending is deleted and flushed at once, and
                        // none of the reference checks below apply to it.
                        if (transporterHost.getStateInfo().getChangeStatus().deployIsPending()) {
                            gr.removeAndFlush(new Identifiable[]{transporterHost});
                            continue;
                        }
                        // Hosts returned for this item are expected to carry Oracle RMAN
                        // deployment info, since it is used without a null check.
                        OracleRmanDeploymentInfo deploymentInfo = transporterHost.getOracleRmanDeploymentInfo();
                        deploymentInfo.removeDiscoveryItem(localDiscoveryItem);
                        gr.save(deploymentInfo);
                        boolean hasHost = transporterHost.getHypervDeploymentInfo() != null;
                        boolean hasPhysical = transporterHost.getPhysicalDeploymentInfo() != null;
                        // This is read after the item was removed, so it counts only other
                        // discovery items. Example: a host with physical info and this as its only
                        // RMAN item gives hasOracleRman false and hasReferencedItems true. Its
                        // RMAN info is cleared, it stays locked against modification, and its type
                        // is kept.
                        boolean hasOracleRman = !transporterHost.getOracleRmanDeploymentInfo().getDiscoveryItems().isEmpty();
                        boolean hasReferencedItems = hasHost || hasPhysical || hasOracleRman;
                        transporterHost.setPreventModification(hasReferencedItems);
                        if (!hasOracleRman)
                            transporterHost.setOracleRmanDeploymentInfo(null);
                        gr.save(transporterHost);
                        // The type becomes GENERIC only when the host has no references left. In
                        // that case preventModification was just set to false.
                        if (!hasReferencedItems) {
                            transporterHostService.changeType(transporterHost, TransporterHost.TYPE.GENERIC);
                        }
                    }
                }
                // The database record is removed last, after every host no longer references the
                // item.
                if (database != null) gr.remove(new Identifiable[]{database});
            });
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

}
