/*
 * Assigns a tenant's transporters by sending one request per registered discovery integration,
 * then replaces the tenant's stored transporter hosts; it also pushes a host's changes to its
 * tenants and raises an alarm for a given list of transporters. assignTransporters groups the
 * requested transporter vids by integration type and gathers one per-type result into a single
 * AssignTransportersResponse. It then runs as system to collect the assigned TransporterHost ids
 * and saves them on the tenant. doUpdateLocalTransporters reads a host's tenant uuids inside a
 * read closure, then sends one update per tenant to the integration for that host's type.
 */
package com.company.product.services.multitenancy.discovery;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.integration.HypervisorTransporterTenantDiscoveryIntegration;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.call.TransporterTenantDiscoveryRequest;
import com.company.product.services.multitenancy.core.call.UpdateTenantTransporterRequest;
import com.company.product.services.multitenancy.core.event.TenantTranAssignedFailedAlarm;
import com.company.product.services.multitenancy.discovery.call.AssignTransporterTenantRequest;
import com.company.product.services.multitenancy.discovery.call.AssignTransportersPerTypeResponse;
import com.company.product.services.multitenancy.discovery.call.AssignTransportersResponse;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TenantTransporterDiscoverService
{
	@Autowired
	private GenericResolver gr;

	@Autowired
	private IntegrationLocatorService integrationLocatorService;

	@Autowired
	@Qualifier("AlerterTenantDiscovery")
	private Alerter alerter;

	/**
	 * If the request's transporter list is null, no integration is called and the tenant is not
	 * saved. The empty response is then returned, and its hasError reports true.
	 */
	public AssignTransportersResponse assignTransporters(AssignTransporterTenantRequest request)
			throws HypervisorDiscoveryServiceException
	{
		try {
			AssignTransportersResponse res = new AssignTransportersResponse();
			// The tenant is reattached through the resolver before its uuid is read and before it
			// is saved at the end.
			final Tenant tenant = gr.reattach(request.getTenant());

			final List<TransporterHostDto> transporters = request.getTransporters();
			if (transporters != null) {
				Collection<HypervisorTransporterTenantDiscoveryIntegration> integrations = integrationLocatorService.
						getIntegrations(HypervisorTransporterTenantDiscoveryIntegration.class).
						getIntegrations();

				alerter.l7info("services.mt.assigned.transporter.start", tenant.getUuid());
				// Every integration is called, even one matching no requested transporter. For
				// example, with transporters of types A, A, B and integrations A, B, C, A gets two
				// vids, B gets one and C gets an empty list.
				for (HypervisorTransporterTenantDiscoveryIntegration integration : integrations) {
					try {
						List<String> collect = transporters.stream().filter(t ->
								integration.getType().equals(t.getType())).
								map(t -> t.getVid()).
								collect(Collectors.toList());

						TransporterTenantDiscoveryRequest assignRequest = new TransporterTenantDiscoveryRequest().
								setTenantUuid(tenant.getUuid()).
								setTransMasterVid(collect).
								setUnassignedRepositoryIDs(request.getUnassignedRepositoryIDs());

						AssignTransportersPerTypeResponse subResponse = integration.
								assignTransporterToLocalTenant(assignRequest);
						res.addResponse(integration.getType(), subResponse);
					} catch (Throwable t) {
						res.addResponse(integration.getType(),
								new AssignTransportersPerTypeResponse().setHasCriticalError(true));
					}
				}

				// The ids come from every host the resolver returns that
				// MultiTenantUtils.isAssignedTransporter accepts, not only the requested ones.
				// Each id is taken from the host's master tenant vid, and the query runs through
				// runAsSystem with the tenant's uuid.
				List<Long> ids = new RunAsClosure()
				{

					@Override
					public <T> T execute()
					{
						List<TransporterHost> all = gr.getAll(TransporterHost.class);
						return (T) all.stream().
								filter(t -> MultiTenantUtils.isAssignedTransporter(t)).
								map(t -> InventoryTypeService.getIdFromVid(t.getMasterTenantVid())).
								collect(Collectors.toList());
					}
				}.runAsSystem(tenant.getUuid());

				alerter.l7info("services.mt.assigned.transporter.save.reference", tenant.getUuid());
				// The tenant's host list is replaced as a whole by the hosts loaded for the
				// collected ids, then saved.
				tenant.setTransporterHosts(gr.get(TransporterHost.class, ids));
				gr.save(tenant);
				alerter.l7info("services.mt.assigned.transporter.end", tenant.getUuid());
			}

			return res;
		} catch (Throwable t) {
			alerter.l7error("services.mt.assigned.transporter.end.with.error");
			throw new HypervisorDiscoveryServiceException(t);
		}
	}

	public void doUpdateLocalTransporters(TransporterHost transporterHost, boolean generateRefreshAlarm)
	{
		try {
			// Only plain uuid strings leave the read closure; the host's tenant collection is
			// walked inside it.
			List<String> tenantUuids = (List<String>) gr.readAndReturn(new ExecuteAndReturnClosure()
			{
				@Override
				public <T> T execute()
				{
					List<String> tenantUuids = gr.reattach(transporterHost).
							getTenants().stream().map(item -> item.getUuid()).collect(Collectors.toList());
					return (T) tenantUuids;
				}
			});

			//do it only if there is a tenant assigned to the transporter
			if (CollectionUtils.isNotEmpty(tenantUuids)) {
				final String transporterMasterVid = InventoryTypeService.toVid(transporterHost);
				HypervisorTransporterTenantDiscoveryIntegration integration = integrationLocatorService.
						getIntegrations(HypervisorTransporterTenantDiscoveryIntegration.class).
						get(transporterHost.getType());

				// Each tenant gets its own request carrying the same master vid and alarm flag.
				for (String tenantUuid : tenantUuids) {
					UpdateTenantTransporterRequest request = new UpdateTenantTransporterRequest(transporterMasterVid,
							tenantUuid, generateRefreshAlarm);

					integration.updateTenantTransporterToLocal(request);
				}
			}
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * A null or empty list raises nothing. Otherwise one non-transient alarm is raised naming
	 * every listed transporter; for example, two failed hosts give a single alarm with both names.
	 */
	public void generateEventsForTransporterIssues(List<TransporterHostDto> transporterUnassignedFailed, Tenant tenant)
	{
		if (CollectionUtils.isNotEmpty(transporterUnassignedFailed)) {
			List<String> trNames = transporterUnassignedFailed.stream().map(TransporterHostDto::getName).
					collect(Collectors.toList());
			alerter.alarmError(EventConstants.SOURCE.MT, new TenantTranAssignedFailedAlarm(tenant, trNames).setTransient(false));
		}
	}

}
