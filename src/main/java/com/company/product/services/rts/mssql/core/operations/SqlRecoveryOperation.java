/*
 * Runs an MS SQL item recovery for an agent session in the background and reports how it goes. The
 * public entry point looks up the session, creates an operation, queues a task and returns the
 * operation id at once. The task registers the operation, publishes a start event, sets up a stop
 * callback, calls the recovery service, closes the agent session and sets the operation's final
 * state. Each notifier catches its own errors, so event failures never change the recovery result.
 */
package com.company.product.services.rts.mssql.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.RecoveryRequest;
import com.company.product.api.plugin.features.itemrestore.call.StopCallback;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.services.recovery.call.SqlRecoveryRequest;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.rts.mssql.core.SqlRecoveryService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.RecoveryResponse;
import com.company.product.services.rts.rts.core.events.SqlRecoveryCompleteEvent;
import com.company.product.services.rts.rts.core.events.SqlRecoveryStartedEvent;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.SqlRecoveryRequestDto;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.operations.AgentSessionCloseOperation;
import com.company.product.services.rts.util.RtsUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SqlRecoveryOperation extends AbstractItemRecoveryOperation {
	@Autowired
	private SqlRecoveryService sqlRecoveryService;

	@Autowired
	private AgentSessionCloseOperation agentSessionCloseOperation;

	/**
	 * Returns before the recovery runs. Only failures in the session lookup, operation creation or
	 * queueing reach the wrapped exception.
	 */
	public String run(final SqlRecoveryRequest request) throws RtsItemRecoveryServiceException {
		try {
			// The session is read from ephemeral data under the ITEM_RECOVERY_SERVICE key with the
			// request's session id, the same key the facade uses.
			final AgentSessionContext context = (AgentSessionContext)ephemeralDataService.get("ITEM_RECOVERY_SERVICE", request.getSessionUuid());
			// A fresh, empty RecoveryRequest is attached to carry the stop flag and the stop
			// callback that doRecover sets up.
			final ItemRecoveryOperation operation = new ItemRecoveryOperation(false).setRequest(new RecoveryRequest());
			this.taskExecutorService.queue(Lang.get("services.rts.recovery.task"), BasicAccountInfo.create(), factory -> {
				try{
					doRecover(context, request, operation);
				}catch (Throwable t){
					//DO NOTHING. errors are handled inside doRecover.
				}
			});

			return operation.getId();
		} catch (Throwable t) {
			throw new RtsItemRecoveryServiceException(t);
		}
	}

	/**
	 * Both the normal path and the catch path close the agent session with a forced synchronous
	 * request and send a completion event. The status is STOPPED, FAILED or COMPLETED on the
	 * normal path, and FAILED whenever something throws.
	 */
	private void doRecover(final AgentSessionContext agentContext, final SqlRecoveryRequest request, final ItemRecoveryOperation operation) {
		 // The operation is registered under its id before any other step, so it is in the
		 // session's map even when path conversion or recovery fails.
		 agentContext.getOperations().put(operation.getId(), operation);

		RecoveryResponse response = null;
		try {
		final FilesystemObjectNameResolver resolver = agentContext.getVirtualMountSessionContext().getResolver();
		List<String> convertedPaths = new ArrayList<>(request.getPaths().size());
		// The converted paths feed only the start event; the request's own paths go to the
		// recovery service unchanged.
		for(String path: request.getPaths()) {
			convertedPaths.add(RtsUtils.convertPath(path, resolver, true));
		}

		// Event errors are caught inside notifyOnStart, so a failed start event does not stop the
		// recovery.
		notifyOnStart(operation.getId(), request, agentContext, convertedPaths);

			operation.setStarted();
			final RecoveryRequest recoveryRequest = (RecoveryRequest)operation.getRequest();
			// Stopping sends the stop signal only while the session reports a recovery in
			// progress. A failure to send is logged, not thrown, so the caller of stop is not
			// interrupted.
			recoveryRequest.setStopCallback(new StopCallback() {
				@Override
				public void stop() {
					if (agentContext.isRecoveryInProgress()) {
						try {
							sqlRecoveryService.sendStopSignal(agentContext);
						} catch (RtsItemRecoveryServiceException e) {
							alerter.error(e);
						}
					}
				}
			});


			// If this throws, response stays null and the catch below takes the error's own
			// text as the reason.
			response = this.sqlRecoveryService.recover(agentContext, request, operation);
			alerter.l7info("services.rts.response", new Object[]{response});


			// The session is closed before the result is examined. Close errors are only logged,
			// so the operation still receives its final state.
			CloseContextRequest closeRequest = (CloseContextRequest) new CloseContextRequest().setExplicitContext(agentContext).setAccountInfo(BasicAccountInfo.create()).setForce(true).setAsync(false);
			try {
				agentSessionCloseOperation.run(closeRequest);
			}catch (Throwable t){
				alerter.error(t);
			}

			// A stop request decides the reported status: a stopped run reports STOPPED even
			// though the operation itself is marked failed or succeeded from the response.
			final boolean wasStopped = operation.getRequest().isStop();
			if(response.isFailed()) {
				operation.setFailed().setReason(response.getReason());
				notifyOnCompletion(agentContext.getVirtualMountSessionContext(),
						wasStopped ? FlrConstants.OPERATION_STATUS.STOPPED : FlrConstants.OPERATION_STATUS.FAILED,
						operation.getId(), operation.getReason() );
			}else{
				operation.setSucceeded();
				notifyOnCompletion(agentContext.getVirtualMountSessionContext(),
						wasStopped ? FlrConstants.OPERATION_STATUS.STOPPED : FlrConstants.OPERATION_STATUS.COMPLETED,
						operation.getId(), operation.getReason());
			}
		} catch (Throwable t) {
			alerter.error(t);
			// Example: if path conversion throws, response is null and the reason is the
			// exception's text. If recover returned but a later step threw, the response's reason
			// is kept.
			operation.setFailed().setReason(response == null ? t.toString() : response.getReason());
			CloseContextRequest closeRequest = (CloseContextRequest) new CloseContextRequest().setExplicitContext(agentContext).setAccountInfo(BasicAccountInfo.create()).setForce(true).setAsync(false);
			try {
				agentSessionCloseOperation.run(closeRequest);
			}catch (Throwable t2){
				alerter.error(t2);
			}

			// The catch path reports FAILED even when a stop was requested.
			notifyOnCompletion(agentContext.getVirtualMountSessionContext(), FlrConstants.OPERATION_STATUS.FAILED,
					operation.getId(), response == null ? operation.getReason() : response.getReason());
		}
	}

	/**
	 * Publishes the start event with session, agent and request details, converting each request
	 * enum to its DTO counterpart through DtoHelperService. The target backup object's name is
	 * looked up by turning the target type and id into a vid.
	 */
	private void notifyOnStart(String operationUuid, SqlRecoveryRequest request, AgentSessionContext agentContext,
			List<String> convertedPaths) {
		try {
			VirtualMountSessionContext context = agentContext.getVirtualMountSessionContext();
			// Long.valueOf throws on a non-numeric target id. That, like any lookup failure, is
			// only logged, and no start event is sent.
			final BackupObject targetBackupObject = InventoryUtils.getExisting(gr, InventoryTypeService.toVid(context.getTargetType(), Long.valueOf(context.getTargetId())));
			alerter.eventInfo(EventConstants.SOURCE.RTS,
				new SqlRecoveryStartedEvent(agentContext.getUuid(), context.getUuid(), operationUuid,
						new SessionRequestDto().setHvType(context.getHvType())
						.setTargetType(context.getTargetType()).setTargetId(context.getTargetId())
						.setSavePointId(context.getSpId()).setOlrSupport(true).setAppScan(true).setAppType(FlrConstants.APP_TYPE.MS_SQL),
						new AgentSessionRequestDto().setCredentialDto(agentContext.getCredential()).setInstance(agentContext.getInstance())
						.setVid(agentContext.getVid()).setTransporterVid(agentContext.getTransporterVid()).setIpAddress(agentContext.getIpAddress()).setPort(agentContext.getPort())
						,
						new SqlRecoveryRequestDto()
						.setScope(DtoHelperService.convertTo(SqlRecoveryRequestDto.SCOPE.class, request.getScope()))
						.setPaths(convertedPaths)
						.setLocation(DtoHelperService.convertTo(SqlRecoveryRequestDto.LOCATION.class, request.getLocation()))
						.setOverwriteBehaviour(DtoHelperService.convertTo(SqlRecoveryRequestDto.OVERWRITE_BEHAVIOUR.class, request.getOverwriteBehaviour()))
						.setExportType(DtoHelperService.convertTo(SqlRecoveryRequestDto.EXPORT_TYPE.class, request.getExportType()))
						.setExportPath(request.getExportPath())
						.setCredentialDto(request.getCredentialDto())
						.setTargetDatabase(request.getTargetDatabase())
						.setRecoveryLevel(DtoHelperService.convertTo(SqlRecoveryRequestDto.RECOVERY_LEVEL.class, request.getRecoveryLevel()))
						.setCustomInstance(request.getCustomInstance()),
					targetBackupObject.getName()
				)
			);
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * Sends the completion event with ERROR severity for FAILED and INFO for every other status,
	 * including STOPPED. The target name is looked up as in notifyOnStart, and any failure is only
	 * logged.
	 */
	private void notifyOnCompletion(VirtualMountSessionContext virtualMountSessionContext,
			FlrConstants.OPERATION_STATUS operationStatus, String operationUuid, String reason) {
		try {
			final BackupObject targetBackupObject = InventoryUtils.getExisting(gr, InventoryTypeService.toVid(virtualMountSessionContext.getTargetType(),
				Long.valueOf(virtualMountSessionContext.getTargetId())));
			alerter.event(operationStatus == FlrConstants.OPERATION_STATUS.FAILED ? PlatformEventConstants.SEVERITY.ERROR : PlatformEventConstants.SEVERITY.INFO,
				EventConstants.SOURCE.RTS, new SqlRecoveryCompleteEvent(operationUuid, operationStatus, reason,
				targetBackupObject.getName()));
		} catch (Throwable t) {
			alerter.error(t);
		}
	}
}
