/*
 * Passes a plugin's reports of objects created, removed or made obsolete during a job on to
 * VolatileObjectService, running each one as the job's account. It also keeps an in-memory map of
 * objects reported as created and not yet removed or marked obsolete. Subclasses supply the
 * hypervisor type, integration object type and object info for ordinary objects. Transporter
 * requests skip those hooks and are recorded as pending transporter requests with HvType NONE.
 * Input checks run before the runAs call, so a bad request throws IllegalArgumentException
 * straight to the caller.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportObsoleteRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.services.agent.volatiles.PendingTransporterRequestVolatileObjectInfo;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.services.util.volatiles.integration.DefaultVolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractJobVolatileObjectListener implements JobVolatileObjectListener {

	private final VolatileObjectService volatileObjectService;
	private final RunAsService runAsService;
	private final AccountInfo accountInfo;
	private final Job job;
	private final EventConstants.ACTIVITY activity;
	/**
	 * Keyed by constructUuid; a second creation report with the same key replaces the earlier
	 * entry. The map is synchronized, and compound steps also lock it explicitly.
	 */
	private final Map<String, ReportObjectCreatedRequest> activeObjects;

	public AbstractJobVolatileObjectListener(VolatileObjectService volatileObjectService, RunAsService runAsService, AccountInfo accountInfo,
			Job job, EventConstants.ACTIVITY activity) {
		this.activeObjects = Collections.synchronizedMap(new HashMap<>());
		this.volatileObjectService = volatileObjectService;
		this.runAsService = runAsService;
		this.accountInfo = accountInfo;
		this.job = job;
		this.activity = activity;
	}

	@Override
	public void reportCreation(ReportCreationRequest request) {
		// Transporter requests skip validation. Any other request needs a non-empty identifier, an
		// object type and a role hint.
		if (!isTransporterRequest(request)
				&& (StringUtils.isEmpty(request.getIdentifier()) || request.getObjectType() == null || request.getRoleHint() == null)) {
			throw new IllegalArgumentException("incorrect object attribute value");
		}

		// The body runs under accountInfo through runAsService, not under the caller's identity.
		runAsService.runAsNoException(() -> {
			boolean isTransporterRequest = isTransporterRequest(request);

			// NONE is also passed to every fromPluginType conversion below, so transporter types
			// are converted without a hypervisor.
			CommonConstants.HvType hvType = isTransporterRequest ? CommonConstants.HvType.NONE : getHvType();
			String integrationObjectType = getIntegrationObjectTypeWrapper(request);
			VolatileObjectInfo info = getObjectInfoWrapper(request);

			ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
					.setJob(job)
					.setIntegrationObjectType(integrationObjectType)
					.setHvType(hvType)
					.setObjectInfo(info)
					.setParentType(PluginDtoHelperService.fromPluginType(hvType, request.getParentType()))
					.setParentIdentifier(request.getParentIdentifier())
					.setObjectType(PluginDtoHelperService.fromPluginType(hvType, request.getObjectType()))
					.setObjectIdentifier(request.getIdentifier())
					.setLinkedParentIdentifier(request.getLinkedParentIdentifier())
					.setLinkedParentType(PluginDtoHelperService.fromPluginType(hvType, request.getLinkedParentType()))
					.setLinkedObjectIdentifier(request.getLinkedIdentifier())
					.setLinkedObjectType(PluginDtoHelperService.fromPluginType(hvType, request.getLinkedObjectType()));

			// The object enters the map only after create returns; if create throws, it is not
			// tracked.
			volatileObjectService.create(createRequest);

			synchronized (activeObjects) {
				// The key joins the string forms of parent type, parent identifier, object type
				// and identifier. For example, the parts VM, 7, DISK and 3 give VM7DISK3, and a
				// null part appears as "null".
				activeObjects.put(constructUuid(createRequest), createRequest);
			}
		}, accountInfo);
	}

	private boolean isTransporterRequest(ReportCreationRequest request) {
		return request.getTransporterHostInfo() != null;
	}

	private String getIntegrationObjectTypeWrapper(ReportCreationRequest request) {
		if (isTransporterRequest(request)) {
			return DefaultVolatileObjectServiceIntegration.OBJECT_TYPE.PENDING_TRANSPORTER_REQUEST.toString();
		}

		return getIntegrationObjectType();
	}

	private VolatileObjectInfo getObjectInfoWrapper(ReportCreationRequest request) {
		if (isTransporterRequest(request)) {
			return new PendingTransporterRequestVolatileObjectInfo().setTransporterHostInfo(request.getTransporterHostInfo()).setRequest(
					request.getRequest());
		}

		return getObjectInfo(request);
	}

	@Override
	public void reportRemoval(ReportRemovalRequest request) {
		if (StringUtils.isEmpty(request.getIdentifier()) || request.getObjectType() == null) {
			throw new IllegalArgumentException("incorrect object attribute value");
		}

		runAsService.runAsNoException(() -> {
					// Here a transporter request is recognised by its object type, whereas
					// reportCreation uses the presence of transporter host info.
					boolean isTransporterRequest = PluginConstants.TYPE.PENDING_TRANSPORTER_REQUEST.equals(request.getObjectType());

					CommonConstants.HvType hvType = isTransporterRequest ? CommonConstants.HvType.NONE : getHvType();
					String integrationObjectType = isTransporterRequest ?
							DefaultVolatileObjectServiceIntegration.OBJECT_TYPE.PENDING_TRANSPORTER_REQUEST.toString() : getIntegrationObjectType();

					// Carries only the four key fields, so the key matches one built at creation
					// only if the same parent and object values are reported.
					ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest()
							.setHvType(hvType)
							.setJob(job)
							.setIntegrationObjectType(integrationObjectType)
							.setParentType(PluginDtoHelperService.fromPluginType(hvType, request.getParentType()))
							.setParentIdentifier(request.getParentIdentifier())
							.setObjectType(PluginDtoHelperService.fromPluginType(hvType, request.getObjectType()))
							.setObjectIdentifier(request.getIdentifier());

					volatileObjectService.reportRemoval(removeRequest);

					// A report for an object that is not in the map leaves the map unchanged and
					// raises nothing.
					synchronized (activeObjects) {
						if (activeObjects.remove(constructUuid(removeRequest)) == null) {

						}
					}
				},
				accountInfo
		);
	}

	public void reportObsolete(ReportObsoleteRequest request) {
		if (StringUtils.isEmpty(request.getIdentifier()) || request.getObjectType() == null) {
			throw new IllegalArgumentException("incorrect object attribute value");
		}

		runAsService.runAsNoException(() -> {
					boolean isTransporterRequest = PluginConstants.TYPE.PENDING_TRANSPORTER_REQUEST.equals(request.getObjectType());

					CommonConstants.HvType hvType = isTransporterRequest ? CommonConstants.HvType.NONE : getHvType();
					String integrationObjectType = isTransporterRequest ?
							DefaultVolatileObjectServiceIntegration.OBJECT_TYPE.PENDING_TRANSPORTER_REQUEST.toString() : getIntegrationObjectType();

					// Builds a created-style request with the key fields only. It is passed to
					// markObsolete as a one-element list, and its key removes the map entry.
					ReportObjectCreatedRequest createdRequest = new ReportObjectCreatedRequest()
							.setHvType(hvType)
							.setJob(job)
							.setIntegrationObjectType(integrationObjectType)
							.setParentType(PluginDtoHelperService.fromPluginType(hvType, request.getParentType()))
							.setParentIdentifier(request.getParentIdentifier())
							.setObjectType(PluginDtoHelperService.fromPluginType(hvType, request.getObjectType()))
							.setObjectIdentifier(request.getIdentifier());

					List<ReportObjectCreatedRequest> createdRequests = new ArrayList<>();
					createdRequests.add(createdRequest);

					volatileObjectService.markObsolete(
							new MarkObsoleteRequest()
									.setObjects(createdRequests)
					);

					synchronized (activeObjects) {
						if (activeObjects.remove(constructUuid(createdRequest)) == null) {

						}
					}
				},
				accountInfo
		);
	}

	/**
	 * Returns a snapshot taken under the lock; later reports do not change the returned list.
	 */
	public List<ReportObjectCreatedRequest> getActiveObjects() {
		synchronized (activeObjects) {
			return new ArrayList<>(activeObjects.values());
		}
	}

	/**
	 * Must build the same string as the removed-request overload below, or removal reports would
	 * not clear entries.
	 */
	private String constructUuid(ReportObjectCreatedRequest request) {
		return request.getParentType() + request.getParentIdentifier() + request.getObjectType() + request.getObjectIdentifier();
	}

	private String constructUuid(ReportObjectRemovedRequest request) {
		return request.getParentType() + request.getParentIdentifier() + request.getObjectType() + request.getObjectIdentifier();
	}

	public EventConstants.ACTIVITY getActivity() {
		return activity;
	}

	/**
	 * The three hooks are called only for requests that are not transporter requests.
	 */
	protected abstract VolatileObjectInfo getObjectInfo(ReportCreationRequest request);
	protected abstract CommonConstants.HvType getHvType();
	protected abstract String getIntegrationObjectType();
}
