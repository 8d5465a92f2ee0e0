/*
 * discover takes a tenant from request to ready: it hands inventory to each hypervisor
 * integration, assigns transporters, repositories and users, promotes the pending inventory JSON
 * to the current one and sets the tenant's state to OK, reporting 40, 60, 80 and 100 percent.
 * Failed assignments are gathered into one flag instead of stopping the run, and any exception is
 * wrapped in TenantDiscoveryServiceException. createEmptyTenant and updatePatches build or upgrade
 * the tenant's database with Liquibase, and remove releases what the tenant held before dropping
 * its record.
 */
package com.company.product.services.multitenancy.discovery;

import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.userrole.user.dto.UserDto;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.core.integration.HypervisorTenantDiscoveryIntegration;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.core.call.DiscoverTenantRequest;
import com.company.product.services.multitenancy.core.call.InventoryTenantDiscoveryRequest;
import com.company.product.services.multitenancy.discovery.call.AssignTransporterTenantRequest;
import com.company.product.services.multitenancy.discovery.call.AssignTransportersResponse;
import com.company.product.services.multitenancy.discovery.call.DiscoverResponse;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantInventoryReference;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.version.VersionService;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.call.RunScriptsRequest;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Sets local tenants up and tears them down: their database, their logo, and the inventory,
 * transporters, repositories and users the master tenant assigns to them.
 */
@Service
public class TenantDiscoveryService {

    /**
     * Folder name passed with the tenant UUID to StorageFolderService to find where the logo goes.
     */
    private static final String BRANDING_FOLDER = "branding";

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterTenantDiscovery")
    private Alerter alerter;

    @Autowired
    private DatabaseManagementService databaseManagementService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private TenantTransporterDiscoverService tenantTransporterDiscoverService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private StorageFolderService storageFolderService;

    /**
     * Creates the tenant's database with the current schema.
     */
    public void createEmptyTenant(Tenant tenant) throws TenantDiscoveryServiceException {
        // An empty tenant database is one brought up to date from nothing, so creation takes the
        // same path as an upgrade.
        updatePatches(tenant.getUuid());
    }

    /**
     * Brings the tenant's database schema to the current build.
     */
    public void updatePatches(String tid) throws TenantDiscoveryServiceException {
        try {
            // Looked up by tenant identifier, so each tenant's database is migrated on its own.
            DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tid, false);
            // The query looking for an EVENTS table, in either letter case, is what tells whether
            // the database counts as empty; the initial schema and the changelog file are passed
            // along with the current build.
            databaseManagementService.runLiquibaseScripts(new RunScriptsRequest()
                    .setDc(dc)
                    .setTrackUpdateChangesets(true)
                    .setConfigPath("config/updater.hibernate.cfg.xml")
                    .setEmptyCheckQuery("select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'")
                    .setCurrentBuild(VersionService.getProductVersion().getBuild())
                    .setInitialDbSchemaPath("database-migration/db-initial-3.0.0.xml")
                    .setChangelogDbSchemaPath("database-migration/db-changelog-master.xml"));
        } catch (Throwable t) {
            throw new TenantDiscoveryServiceException(t);
        }
    }

    /**
     * Copies the logo into the tenant's branding folder and returns the copy's path.
     */
    public String applyTenantLogo(Tenant tenant, File logo) throws TenantDiscoveryServiceException {
        try {
            File folder = storageFolderService.getFolder(BRANDING_FOLDER, tenant.getUuid());
            String extension = FilenameUtils.getExtension(logo.getName());
            // Keeps the source's extension, so brand.PNG becomes logo.PNG and a file without one
            // becomes logo. copyFile overwrites a target of the same name, but a logo with another
            // extension stays in the folder.
            File target = new File(folder, "logo" + (extension.isEmpty() ? "" : "." + extension));
            FileUtils.copyFile(logo, target);
            return target.getPath();
        } catch (Throwable t) {
            throw new TenantDiscoveryServiceException(t);
        }
    }

    /**
     * Assigns what the request names to the tenant, then makes the stored inventory the assigned
     * one and applies the tenant's pending changes. Remote tenants get nothing assigned here.
     * Failed assignments are reported by hasProblemAssigning.
     */
    public DiscoverResponse discover(DiscoverTenantRequest request, Tenant tenant, boolean isNew, @N ProgressListener pl)
            throws TenantDiscoveryServiceException {
        try {
            // A failed step sets problem, and the remaining steps still run.
            boolean problem = false;
            if (!tenant.isRemoteTenant()) {
                // A null inventory still reaches assignInventory, so integrations can take away
                // nodes assigned earlier.
                problem |= !assignInventory(tenant, request.getInventory() == null ? null : request.getInventory().getNodes());
                report(pl, 40);

                if (request.getTransporters() != null) {
                    AssignTransportersResponse transporters = tenantTransporterDiscoverService.assignTransporters(
                            new AssignTransporterTenantRequest().setTenant(tenant).setTransporters(request.getTransporters()));
                    if (transporters.hasError()) {
                        problem = true;
                        // Events go only to the transporters whose unassignment failed.
                        tenantTransporterDiscoverService.generateEventsForTransporterIssues(transporters.getTransporterUnassignedFailed(), tenant);
                    }
                }
                report(pl, 60);

                if (request.getRepositories() != null) {
                    // Repository assignment reports no failures, so it never sets problem.
                    assignRepositories(tenant, request.getRepositories());
                }
                report(pl, 80);

                if (request.getUsers() != null) {
                    problem |= !assignUsers(tenant, request.getUsers());
                }
            }

            // Reattached to read the inventory reference as it is stored after the assignments.
            tenant = gr.reattach(tenant);
            TenantInventoryReference reference = tenant.getTenantInventoryReference();
            if (reference != null) {
                // The pending JSON becomes the current inventory, which the next discover reads
                // back as the old nodes.
                gr.save(reference.setJsonInventories(reference.getJsonInventoriesTemp()).setUpdated(DatetimeUtils.getCurrentDatetime()));
            }
            // The state becomes OK even when problem is true; partial failures show only in the
            // response.
            tenantService.setState(tenant, Stateful.STATE.OK);
            report(pl, 100);

            return new DiscoverResponse().setResult(DiscoverResponse.TENANT_DISCOVER_RESULT.OK).setHasProblemAssigning(problem);
        } catch (Throwable t) {
            throw new TenantDiscoveryServiceException(t);
        }
    }

    /**
     * Takes away what the tenant was assigned and drops its record. When destroyed, its data
     * folders go too; a local tenant's database lives there.
     */
    public void remove(Tenant tenant, boolean destroy) throws TenantDiscoveryServiceException {
        try {
            Tenant stored = gr.reattach(tenant);
            // No stored record means the tenant is already gone, and nothing else is done.
            if (stored == null) {
                return;
            }
            // Repositories are released, not deleted; users are unlinked and flagged deleted and
            // disabled.
            for (BackupRepository br : gr.getMultipleByAttribute(BackupRepository.class, null, "tenant", stored)) {
                gr.save(br.setTenant(null));
            }
            for (User user : gr.getMultipleByAttribute(User.class, null, User.TENANT_FIELD, stored)) {
                gr.save(user.setTenant(null).setDeleted(true).setDisabled(true));
            }
            gr.remove(stored);
            // Remote tenants keep any folder; the path is relative to the working directory, as in
            // userdata/tenants/ followed by the UUID.
            if (destroy && !stored.isRemoteTenant()) {
                FileUtils.deleteDirectory(new File("userdata/tenants", stored.getUuid()));
            }
            // Logged whether destroy was set or not.
            alerter.l7info("services.mt.tenant.removed", stored.getName(), destroy);
        } catch (Throwable t) {
            throw new TenantDiscoveryServiceException(t);
        }
    }

    /**
     * Hands each hypervisor's integration the nodes it handles, with those assigned before.
     */
    private boolean assignInventory(Tenant tenant, @N Map nodes) {
        boolean ok = true;
        // Each side is a list of at most one map, empty when there is none, which filterNodes
        // narrows for each integration.
        List newNodes = new ArrayList();
        if (nodes != null) {
            newNodes.add(nodes);
        }
        List oldNodes = new ArrayList();
        TenantInventoryReference reference = gr.reattach(tenant).getTenantInventoryReference();
        if (reference != null && reference.getJsonInventories() != null) {
            // The stored JSON is parsed back into a raw Map with the shared Gson instance.
            Map old = SerializationUtils.getSharedGsonInstance().fromJson(reference.getJsonInventories(), Map.class);
            if (old != null) {
                oldNodes.add(old);
            }
        }
        // A failing integration is logged and the others still run; the method then returns false.
        for (HypervisorTenantDiscoveryIntegration integration
                : integrationLocatorService.getIntegrations(HypervisorTenantDiscoveryIntegration.class).getIntegrations()) {
            try {
                // Each integration gets both the new and the previous nodes, filtered to its own,
                // so it can see what was added and what was taken away.
                integration.assignInventoryToLocalTenant(new InventoryTenantDiscoveryRequest()
                        .setTenantUuid(tenant.getUuid())
                        .setDiscoverNodes(integration.filterNodes(newNodes))
                        .setOldDiscoverNodes(integration.filterNodes(oldNodes)));
            } catch (Throwable t) {
                alerter.error(t);
                ok = false;
            }
        }
        return ok;
    }

    /**
     * The named repositories belong to the tenant afterwards, and no others do.
     */
    private void assignRepositories(Tenant tenant, List<BackupRepositoryDto> repositories) {
        // Requested ids gathered in a set for lookup against every stored repository.
        Set<Long> ids = new HashSet<>();
        for (BackupRepositoryDto dto : repositories) {
            ids.add(dto.getId());
        }
        for (BackupRepository br : gr.getAll(BackupRepository.class)) {
            // Already held by this tenant, matched by database id.
            boolean owned = br.getTenant() != null && br.getTenant().getId().equals(tenant.getId());
            // A repository held by another tenant stays with that tenant, and no failure is
            // reported.
            if (ids.contains(br.getId()) && !owned && br.getTenant() == null) {
                gr.save(br.setTenant(tenant));
            } else if (!ids.contains(br.getId()) && owned) {
                gr.save(br.setTenant(null));
            }
        }
    }

    /**
     * Existing users named by id are moved to the tenant; a user can belong to one tenant only.
     */
    private boolean assignUsers(Tenant tenant, List<UserDto> users) {
        boolean ok = true;
        for (UserDto dto : users) {
            // A user without an id or not found is counted as a failure.
            User user = dto.getId() == null ? null : gr.get(User.class, dto.getId());
            // A user already in this tenant passes and is saved again; one in another tenant stays
            // there with a warning.
            if (user == null || (user.getTenant() != null && !user.getTenant().getId().equals(tenant.getId()))) {
                alerter.l7warn("services.mt.assign.user.failed", dto.getUsername(), tenant.getName());
                ok = false;
                continue;
            }
            gr.save(user.setTenant(tenant));
        }
        return ok;
    }

    private static void report(@N ProgressListener pl, int progress) {
        if (pl != null) {
            // With a null listener discover still runs and reports nothing.
            pl.report(progress);
        }
    }
}
