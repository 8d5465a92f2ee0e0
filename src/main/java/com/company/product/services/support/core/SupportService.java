/*
 * Entry point for support-bundle actions: create, send, remove, remove all, cancel, dismiss and
 * download, each handed to the generate, manage or send operation beans. For create, send, remove
 * and removeAll, an async request is queued on the task executor as the system account. Its
 * outcome is then reported through request.success() or request.failure(t) rather than thrown. The
 * sync path runs the same operation inline and lets failures reach the caller. generateAndSend
 * also serves tenant startup, where it is called with a null request.
 */
package com.company.product.services.support.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.support.bundle.SupportBundleService;
import com.company.product.services.support.bundle.SupportBundleServiceException;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.core.call.CreateSupportBundleRequest;
import com.company.product.services.support.core.call.DownloadSupportBundleRequest;
import com.company.product.services.support.core.call.DownloadSupportBundleResponse;
import com.company.product.services.support.core.call.GenerateSupportBundleRequest;
import com.company.product.services.support.core.call.RemoveAllSupportBundleRequest;
import com.company.product.services.support.core.call.RemoveSupportBundleRequest;
import com.company.product.services.support.core.call.SendSupportBundleRequest;
import com.company.product.services.support.core.operations.GenerateSupportBundleOperation;
import com.company.product.services.support.core.operations.ManageSupportBundleOperation;
import com.company.product.services.support.core.operations.SendSupportBundleOperation;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.io.File;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SupportService {
	
	@Autowired private SupportBundleService supportBundleService;
	@Autowired private TaskExecutorService taskExecutorService;
	@Autowired private StorageFolderService storageFolderService;
	@Autowired private GenericResolver gr;
	@Autowired private GenerateSupportBundleOperation generateSupportBundleOperation;
	@Autowired private ManageSupportBundleOperation manageSupportBundleOperation;
	@Autowired private SendSupportBundleOperation sendSupportBundleOperation;
			
	public SupportBundle create(CreateSupportBundleRequest request) throws SupportServiceException {
		
		// The bundle record is created before any branching, so it can be returned even when
		// generation is queued; a failure here is thrown whether or not the request is async.
		SupportBundle supportBundle = manageSupportBundleOperation.create(request);
		
		if (request.isAsync()) {
		
			// createSystem() here takes no tenant id, unlike the startup path in
			// SupportEventHandlingService that passes the request's tid.
			taskExecutorService.queue(
				Lang.get("services.support.task.create"), 
				BasicAccountInfo.createSystem(), 
				(taskExecutionFactory) -> { 
					
					try {
						generateAndSend(request, supportBundle);
						// success() is called only after both generation and any sending have
						// finished; any throwable, errors included, goes to failure() instead.
						request.success();
					} catch (Throwable t) {
						request.failure(t);
					} 
				}
			);
		
		} else {
			
			generateAndSend(request, supportBundle);
			
		}

		// In async mode the bundle may still be generating when it is returned.
		return supportBundle;
		
	}
	
	public void send(SendSupportBundleRequest request) throws SupportServiceException {
		
		if (request.isAsync()) {
			
			enqueue("services.support.task.send", taskExecutionFactory -> {
				try {
					sendSupportBundleOperation.run(request);
					request.success();
				} catch (Throwable t) {
					request.failure(t);
				} 				
			});
		
		} else {
			
			sendSupportBundleOperation.run(request);
			
		}
		
	}
	
	public void remove(RemoveSupportBundleRequest request) throws SupportServiceException {
		
		if (request.isAsync()) {
			
			enqueue("services.support.task.remove", taskExecutionFactory -> {
				try {
					manageSupportBundleOperation.remove(request);
					request.success();
				} catch (Throwable t) {
					request.failure(t);
				} 				
			});
		
		} else {
			
			manageSupportBundleOperation.remove(request);
			
		}
		
	}
	

	public void cancel(SupportBundle sb) throws SupportServiceException {
		
		manageSupportBundleOperation.cancel(sb);
		
	}
	

	public void dismiss(SupportBundle sb) throws SupportServiceException {
		
		manageSupportBundleOperation.dismiss(sb);
		
	}
		
	public void removeAll(RemoveAllSupportBundleRequest request) throws SupportServiceException {
		
		// Wraps every failure in SupportServiceException. In async mode only an exception from
		// queueing itself can reach this catch, because the task reports its own failures on the
		// request.
		try {
		
			if (request.isAsync()) {
				
				enqueue("services.support.task.remove.all", taskExecutionFactory -> {
					try {
						doRemoveAllSupportBundle(request);
						request.success();
					} catch (Throwable t) {
						request.failure(t);
					} 				
				});
			
			} else {
			
				doRemoveAllSupportBundle(request);
			
			}
		
		} catch (Throwable t) {
			
			throw new SupportServiceException(t);
			
		}
		
		
	}
	
	public DownloadSupportBundleResponse download(DownloadSupportBundleRequest request) throws SupportServiceException {
		
		try {
		
			// The bundle is reattached before its readiness and filename are read, so those values
			// come from the resolver's copy.
			SupportBundle sb = gr.reattach(request.getSupportBundle());
			
			if (!sb.isFileReadyForDownload()) {
				
				// This exception is raised inside the try, so the catch below wraps it once more
				// and callers find it as the cause.
				throw new SupportServiceException(Lang.get("services.support.bundle.not.ready", new Object[] { sb.getName() }));
				
			}
			
			// The path is the "support-data" folder joined with the bundle's filename; for a
			// filename "b1.zip" it is that folder's b1.zip.
			File target = new File(storageFolderService.getFolder("support-data"), sb.getFilename());
			
			// A bundle can be marked ready while its file is missing or unreadable; that case
			// fails separately, with the filename in the message.
			if (!target.exists() || !target.canRead()) {
				throw new SupportBundleServiceException(Lang.get("services.support.bundle.not.exists", new Object[] { sb.getFilename() }));
			}
			
			return new DownloadSupportBundleResponse(target);
		
		} catch (Throwable t) {
			
			throw new SupportServiceException(t);
			
		}
		
	}
	
	/**
	 * Removes every bundle that getAll returns for the request's target, one at a time. Each
	 * per-bundle request copies the silent, error-target, initiator and skip-on-lock flags from
	 * the bulk request; isAsync is not set on them. The first failure ends the loop, and removals
	 * already done stay done.
	 */
	private void doRemoveAllSupportBundle(RemoveAllSupportBundleRequest request) throws SupportServiceException {
		
		try {
			
			Collection<SupportBundle> bundles = supportBundleService.getAll(request.getTarget());
			
			for (SupportBundle sb : bundles) {
				
				RemoveSupportBundleRequest removeRequest = (RemoveSupportBundleRequest)
					new RemoveSupportBundleRequest(sb)
						.setSilent(request.isSilent())
						.setPreferredErrorTarget(request.getPreferredErrorTarget())
						.setInitiator(request.getInitiator())
						.setSkipOnLockFail(request.isSkipOnLockFail())
						;
				
				manageSupportBundleOperation.remove(removeRequest);
				
			}
			
		} catch (Throwable t) {
			
			throw new SupportServiceException(t);
			
		}
		
	}

	/**
	 * With a null request the generate request gets no date range, timezone or attachment, silent
	 * true, SYSTEM initiator, ALARM error target and skip-on-lock true. Other create options, such
	 * as the collection scopes and description, are not copied here.
	 */
	public void generateAndSend(@N CreateSupportBundleRequest request, SupportBundle supportBundle) throws SupportServiceException {
		
		GenerateSupportBundleRequest generateRequest =  (GenerateSupportBundleRequest) 
			new GenerateSupportBundleRequest()
			.setSupportBundle(supportBundle)
			.setStartDate(request == null ? null : request.getStartDate())
			.setEndDate(request == null ? null : request.getEndDate())
			.setTimezoneId(request == null ? null : request.getTimezoneId())
			.setAttachment(request == null ? null : request.getAttachment())
			.setAttachmentName(request == null ? null : request.getAttachmentName())
			.setSilent(request == null ? true : request.isSilent())
			.setInitiator(request == null ? AbstractRequest.INITIATOR.SYSTEM : request.getInitiator())
			.setPreferredErrorTarget(request == null ? AbstractRequest.ERROR_TARGET.ALARM : request.getPreferredErrorTarget())
			.setSkipOnLockFail(request == null ? true : request.isSkipOnLockFail())
			;
			
		generateSupportBundleOperation.run(generateRequest);
			
		// Sending happens only after generation returns without throwing, and only when the target
		// is not NONE. A null target is not equal to NONE, so it is sent too.
		if (!SupportBundle.TARGET.NONE.equals(supportBundle.getTarget())) {
					
			SendSupportBundleRequest sendRequest = new SendSupportBundleRequest(supportBundle, false);
			// The send request always uses system settings and forceSendCallHome false, whatever
			// the caller's create request said.
			sendRequest.setSkipOnLockFail(true)
			.setInitiator(AbstractRequest.INITIATOR.SYSTEM)
			.setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
			;
			
			sendSupportBundleOperation.run(sendRequest);
			
		}

	}
	
	/**
	 * Resolves the task name through Lang.get and queues the task as the system account; create
	 * makes the same queue call inline instead of using this.
	 */
	private void enqueue(String taskNameKey, TaskClosure closure) {
		
		taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.createSystem(), closure);
		
	}

}
