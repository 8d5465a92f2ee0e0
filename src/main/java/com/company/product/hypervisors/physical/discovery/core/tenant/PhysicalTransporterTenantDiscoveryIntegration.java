/*
 * Copies the physical deployment details of transporter hosts from a master record into a tenant's
 * local copy. The clone and update hooks both go through updatePhysicalDeploymentInfo, which
 * leaves a placeholder PhysicalMachine holding only the master machine's vid.
 * updateEntityRelationship later swaps that placeholder for the tenant's own PhysicalMachine with
 * the same masterTenantVid. assignPhysicalTransportersToTenant separately assigns the transporter
 * deployed on one machine to a tenant.
 */
package com.company.product.hypervisors.physical.discovery.core.tenant;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.hypervisor.core.integration.AbstractTransporterTenantDiscoveryIntegration;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.discovery.TenantTransporterDiscoverService;
import com.company.product.services.multitenancy.discovery.call.AssignTransporterTenantRequest;
import com.company.product.services.multitenancy.discovery.call.AssignTransportersResponse;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PhysicalTransporterTenantDiscoveryIntegration extends AbstractTransporterTenantDiscoveryIntegration {
    @Autowired
    private TenantTransporterDiscoverService tenantTransporterDiscoverService;

    /**
     * Reports the physical transporter type as the one this integration handles.
     */
    @Override
    public TransporterHostDto.TYPE getType() {
        return TransporterHostDto.TYPE.PHYSICAL;
    }

    /**
     * A new PhysicalDeploymentInfo is filled from the master and attached only if it received a
     * masterTenantVid, which happens only when the master info has a physical machine; otherwise
     * local is left unchanged.
     */
    @Override
    protected void cloneExtraInfo(TransporterHost master, TransporterHost local) throws Exception {
        if (master.getPhysicalDeploymentInfo() != null) {
            PhysicalDeploymentInfo physicalDeploymentInfoLocal = new PhysicalDeploymentInfo();
            updatePhysicalDeploymentInfo(master.getPhysicalDeploymentInfo(),
                    physicalDeploymentInfoLocal);
            if (physicalDeploymentInfoLocal.getMasterTenantVid() != null) {
                local.setPhysicalDeploymentInfo(physicalDeploymentInfoLocal);
            }
        }
    }

    @Override
    protected void updateExtraInfo(TransporterHost master, TransporterHost local) throws Exception {
        if (master.getPhysicalDeploymentInfo() != null) {
            // With no local info yet, a new one is filled and then removed again if the master had
            // no machine, so an empty deployment info is never left attached.
            if (local.getPhysicalDeploymentInfo() == null) {
                local.setPhysicalDeploymentInfo(new PhysicalDeploymentInfo());
                updatePhysicalDeploymentInfo(master.getPhysicalDeploymentInfo(),
                        local.getPhysicalDeploymentInfo());
                if (local.getPhysicalDeploymentInfo().getMasterTenantVid() == null) {
                    local.setPhysicalDeploymentInfo(null);
                }
            } else {
                // Existing local info is refreshed in place, but updatePhysicalDeploymentInfo
                // skips it when it is persisted and has no masterTenantVid.
                updatePhysicalDeploymentInfo(master.getPhysicalDeploymentInfo(),
                        local.getPhysicalDeploymentInfo());
            }
        }
    }

    @Override
    protected void updateEntityRelationship(final TransporterHost local, String tenantUuid) throws Exception {
        if (local.getPhysicalDeploymentInfo() != null) {
            // The lookup of the tenant's PhysicalMachine by masterTenantVid runs through
            // runAsSystem with the given tenant UUID.
            new RunAsClosure() {
                @Override
                public <T> T execute() {
                    if (local.getPhysicalDeploymentInfo().getPhysicalMachine().getMasterTenantVid() != null) {
                        PhysicalMachine pmLocal =
                                gr.getSingleByAttribute(PhysicalMachine.class, null, "masterTenantVid",
                                        local.getPhysicalDeploymentInfo().getPhysicalMachine()
                                                .getMasterTenantVid());
                        // A matching local machine replaces the placeholder; if none exists and
                        // the info is not persisted yet (null id), the info is detached from the
                        // host instead.
                        if (pmLocal != null) {
                            local.getPhysicalDeploymentInfo().setPhysicalMachine(pmLocal);
                        } else if (local.getPhysicalDeploymentInfo().getId() == null) {
                            local.setPhysicalDeploymentInfo(null);
                        }
                    }
                    return null;
                }
            }.runAsSystem(tenantUuid);
        }
    }

    private void updatePhysicalDeploymentInfo(PhysicalDeploymentInfo master, PhysicalDeploymentInfo local) {
        // Updates only new infos (null id) or ones already tied to a master (non-null
        // masterTenantVid), so a persisted info without a masterTenantVid stays untouched.
        if (local.getId() == null || local.getMasterTenantVid() != null) {
            if (master.getPhysicalMachine() != null) {
                // The machine set here is a new placeholder that carries the master machine's vid
                // as its masterTenantVid; updateEntityRelationship later resolves it to a real
                // local machine.
                local.setPhysicalMachine(new PhysicalMachine().setMasterTenantVid(
                        InventoryTypeService.toVid(master.getPhysicalMachine())));
                local.setMasterTenantVid(InventoryTypeService.toVid(master));
            } else {
                local.setMasterTenantVid(null);
            }
        }
    }

    /**
     * Does nothing when the machine has no deployment info; otherwise sends that info's
     * transporter host as a one-item assignment request.
     */
    protected void assignPhysicalTransportersToTenant(Tenant tenant, PhysicalMachine pm) throws Exception {
        PhysicalDeploymentInfo pdi = gr.getSingleByAttribute(PhysicalDeploymentInfo.class, null, "physicalMachine", pm);
        if (pdi == null) {
            return;
        }
        TransporterHost th = gr.getSingleByAttribute(TransporterHost.class, null, "physicalDeploymentInfo", pdi);
        // Hosts of type PHYSICAL map to the PHYSICAL DTO type, and every other host type maps to
        // UNIVERSAL.
        final TransporterHostDto dto = new TransporterHostDto()
                .setId(th.getId())
                .setVid(InventoryTypeService.toVid(th))
                .setType(th.getType().equals(TransporterHost.TYPE.PHYSICAL) ?
                        TransporterHostDto.TYPE.PHYSICAL : TransporterHostDto.TYPE.UNIVERSAL);
        List<TransporterHostDto> transportersUnassigned = new ArrayList<TransporterHostDto>() {{
            add(dto);
        }};

        AssignTransporterTenantRequest request = new AssignTransporterTenantRequest()
                .setTenant(tenant)
                .setTransporters(transportersUnassigned)
                .setUnassignedRepositoryIDs(Collections.emptyList());

        AssignTransportersResponse tranRes = tenantTransporterDiscoverService.assignTransporters(request);
        // Only when the response reports an error are events generated, for the transporters
        // listed as failed and for this tenant.
        if (tranRes.hasError()) {
            tenantTransporterDiscoverService
                    .generateEventsForTransporterIssues(tranRes.getTransporterUnassignedFailed(), tenant);
        }
    }
}
