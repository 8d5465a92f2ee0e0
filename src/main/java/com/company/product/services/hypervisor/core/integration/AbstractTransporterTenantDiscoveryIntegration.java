/*
 * Copies master-tenant transporters into a tenant, either on an explicit assignment, which creates
 * copies, or on an update, which refreshes only copies that already exist. Both entry points
 * resolve each master in the calling context and then pass it to copyToTenant. copyToTenant
 * switches into the tenant as the system user, finds the copy by its master tenant VID, clones or
 * updates it, runs the subclass hooks and saves it. Subclasses override the three no-op hooks to
 * carry their own deployment info; the clone or update hook runs first, then the relationship
 * hook, then the save. Errors are reported through the tenant discovery alerter instead of being
 * returned, except for failures while looking up masters during assignment.
 */
package com.company.product.services.hypervisor.core.integration;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.core.HypervisorTenantDiscoveryIntegrationException;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.call.TransporterTenantDiscoveryRequest;
import com.company.product.services.multitenancy.core.call.UpdateTenantTransporterRequest;
import com.company.product.services.multitenancy.discovery.call.AssignTransportersPerTypeResponse;
import com.company.product.services.transporter.facade.TransporterDtoHelperService;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Gives a tenant its own copies of transporters of the master tenant. The copy of a transporter
 * carries the master's VID as its master tenant VID; it is created on the first assignment and
 * updated from the master afterwards. The transporter types add their deployment info through the
 * hooks.
 */
public abstract class AbstractTransporterTenantDiscoveryIntegration implements HypervisorTransporterTenantDiscoveryIntegration {

    /**
     * Used in the master tenant to read masters, and inside the tenant closure to find and save
     * copies.
     */
    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterTenantDiscovery")
    protected Alerter alerter;

    /**
     * Turns each master into the DTO reported in the assignment response; the DTO is built before
     * the copy is tried, so failed copies are reported too.
     */
    @Autowired
    private TransporterDtoHelperService transporterDtoHelperService;

    /**
     * Runs in the master tenant; each transporter that cannot be copied is reported as an error of
     * its own.
     */
    @Override
    public AssignTransportersPerTypeResponse assignTransporterToLocalTenant(TransporterTenantDiscoveryRequest request)
            throws HypervisorTenantDiscoveryIntegrationException {
        try {
            AssignTransportersPerTypeResponse response = new AssignTransportersPerTypeResponse();
            // Each VID is handled on its own: a copy that fails only marks that transporter
            // OTHER_ERROR, and the loop goes on.
            for (String masterVid : request.getTransMasterVid()) {
                // The lookup and DTO building sit outside the inner try, so a failure here ends
                // the whole request through the outer catch and drops the results gathered so far.
                TransporterHost master = InventoryUtils.getExisting(gr, masterVid);
                TransporterHostDto dto = transporterDtoHelperService.toDto(master);
                try {
                    // create is true, so a transporter the tenant does not hold yet is cloned.
                    copyToTenant(master, request.getTenantUuid(), true);
                    response.addTrans(dto, AssignTransportersPerTypeResponse.ASSIGN_RESULT.OK);
                } catch (Throwable t) {
                    alerter.error(t);
                    response.addTrans(dto, AssignTransportersPerTypeResponse.ASSIGN_RESULT.OTHER_ERROR);
                }
            }
            return response;
        } catch (Throwable t) {
            // Any throwable escaping the loop, runtime errors included, reaches callers only as
            // this exception type.
            throw new HypervisorTenantDiscoveryIntegrationException(t);
        }
    }

    /**
     * Brings the tenant's copy of the transporter up to date with the master; a tenant without a
     * copy is left alone.
     */
    @Override
    public void updateTenantTransporterToLocal(UpdateTenantTransporterRequest request) {
        try {
            TransporterHost master = InventoryUtils.getExisting(gr, request.getTransporterMasterVid());
            // create is false: a tenant without a copy is skipped and is never given a new one.
            copyToTenant(master, request.getTenantUuid(), false);
        } catch (Throwable t) {
            // Failures are only alerted, so the caller never learns that the update did not
            // happen.
            alerter.error(t);
        }
    }

    /**
     * Copies the deployment info of the master's type to a new copy.
     */
    protected void cloneExtraInfo(TransporterHost master, TransporterHost local) throws Exception {
    }

    /**
     * Updates the deployment info of the master's type on the copy.
     */
    protected void updateExtraInfo(TransporterHost master, TransporterHost local) throws Exception {
    }

    /**
     * Points the copied deployment info at the tenant's own copies of the inventory items.
     */
    protected void updateEntityRelationship(TransporterHost local, String tenantUuid) throws Exception {
    }

    /**
     * The master's VID is computed before switching tenants, so the closure can match copies by
     * it.
     */
    private void copyToTenant(TransporterHost master, String tenantUuid, boolean create) throws Exception {
        String masterVid = InventoryTypeService.toVid(master);
        // The body runs as the system user inside the tenant, so its reads and saves use the
        // tenant's data, not the master's.
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // The master tenant VID column is the only link from a copy back to its master.
                TransporterHost local = gr.getSingleByAttribute(TransporterHost.class, null, TransporterHost.COLUMN_MASTER_TENANT_VID, masterVid);
                if (local == null) {
                    // Update requests end here without creating anything.
                    if (!create) {
                        return null;
                    }
                    // The item clone is given the master VID, and state info and runtime info are
                    // cloned separately and set on it before the type hook adds deployment info.
                    local = (TransporterHost) master.cloneInstance(masterVid);
                    local.setStateInfo(master.getStateInfo().cloneInstance());
                    local.setRuntimeInfo((RuntimeInfo) master.getRuntimeInfo().cloneInstance(masterVid));
                    cloneExtraInfo(master, local);
                } else {
                    // An existing copy takes the master's current values, and then the type hook
                    // refreshes its deployment info.
                    local.updateItem(master);
                    updateExtraInfo(master, local);
                }
                // Runs after the clone or update on both paths, so the hook sees the freshly
                // copied deployment info.
                updateEntityRelationship(local, tenantUuid);
                // Saved once at the end, so the copied item and the hook changes are stored
                // together.
                gr.save(local);
                return null;
            }
        }.runAsSystem(tenantUuid);
    }
}
