/*
 * Manages event bundles stored as files in an "event-data" storage folder for the master tenant.
 * When the master tenant starts, the folder is registered first. Then a queued task creates a
 * product-upgrade bundle if the product was updated, and sets up a silent schedule that sends
 * pending bundles every 12 hours, starting at once. Callers take the first zip bundle, encrypted
 * through the call-home dialog service, and later delete it by passing back the returned uuid,
 * which is the file name. The schedule id also lets getSchedule find that same schedule.
 */
package com.company.product.services.home.event.core;

import com.company.product.api.services.home.event.CallHomeEventManagementException;
import com.company.product.api.support.eventBundle.ProductEvent;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.home.event.core.call.GetFirstEncodedEventBundleResponse;
import com.company.product.services.home.event.core.operations.CreateEventBundleOperation;
import com.company.product.services.home.event.core.operations.CreateProductUpgradeEventOperation;
import com.company.product.services.home.event.core.operations.SendEventBundlesOperation;
import com.company.product.services.home.server.CallHomeDialogService;
import com.company.product.services.home.server.call.EncryptDataChunkResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.FileUtils;
import com.company.product.utils.Utils;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class CallHomeEventService implements TenantLifecycleAware {

	@Autowired
	private TaskExecutorService taskExecutorService;

	@Autowired
	private StorageFolderService storageFolderService;

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;


	@Autowired
	private CreateEventBundleOperation createEventBundleOperation;

	@Autowired
	private SendEventBundlesOperation sendEventBundlesOperation;
	
	@Autowired
	private CreateProductUpgradeEventOperation createProductUpgradeEventOperation;

	@Autowired
	private CallHomeDialogService callHomeDialogService;


	private static final int MAX_EVENT_BUNDLE_COUNT = 100;


	/**
	 * Fixed id shared by the queued schedule and getSchedule; changing it would make getSchedule
	 * stop finding the existing schedule.
	 */
	private String SCHEDULED_SUPPORT_BUNDLE_UPLOAD_UUID = "7AE88F3FAE864FC8A210B2FB9BFB729F";



	@Override
	public void tenantEnable(TenantLifecycleRequest request) throws Exception {
		// The folder is registered only at startup for the master tenant, which comes before the
		// after-enable task that writes and sends bundles.
		if (request.isStartup() && request.isMasterTenant()) {
			storageFolderService.register("event-data", false, false);
		}
	}

	@Override
	public void tenantAfterEnable(TenantLifecycleRequest request) {
		if (request.isMasterTenant()) {
			String name = Lang.get("services.call.home.event.task.startup");
			// The startup work runs in a queued task under the master system account, not inside
			// the lifecycle call, and any exception it raises is reported to the alerter instead
			// of being propagated.
			taskExecutorService.queue(name, BasicAccountInfo.createMasterSystem(), (task) -> {
				try {
					handleTenantStartup();
				} catch (Exception e) {
					alerter.error(e);
				}
			});
		}
	}


	private void handleTenantStartup() {
		// A failure while building the upgrade bundle is only printed, so the send schedule below
		// is still set up.
		if (VersionService.isProductUpdated()) {
			try {
				createProductUpgradeEventBundle();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		String name = Lang.get("services.call.home.event.task.send.bundle");
		// Repeats every 12 hours; runNow makes the first send happen immediately, and beSilent is
		// applied to the schedule before it is queued.
		Schedule schedule = Schedule.createPeriodical(SCHEDULED_SUPPORT_BUNDLE_UPLOAD_UUID, name, ScheduleConstants.EveryType.HOUR, 12,
				null).beSilent().runNow();
		// The send task runs under the plain system account, not the master system one; connection
		// failures raise a localized "cannot send" alert with a short description, and any other
		// CallHomeEventServiceException is reported in full.
		taskExecutorService.queueUnique(name, BasicAccountInfo.createSystem(), schedule, (TaskClosure) (task) -> {
			try {
				sendEventBundlesOperation.run();
			} catch (CallHomeEventServiceException e) {
				if (Utils.isConnectionException(e)) {
					alerter.l7error("services.call.home.event.cannot.send", Utils.getDescription(e));
				} else {
					alerter.error(e);
				}
			}
		});
	}




	private void createProductUpgradeEventBundle() throws CallHomeEventServiceException {
		ProductEvent event = createProductUpgradeEventOperation.run();
		// Wraps the single upgrade event in a one-element list, since the bundle operation takes a
		// collection of events.
		createEventBundleOperation.run(CollectionUtils.arl(event));
	}


    /**
     * Returns null when the folder has no zip file. Otherwise the whole file is read into memory
     * and encrypted, and the file name is returned as the uuid that markEventBundleCompleted
     * expects. Any failure is wrapped in CallHomeEventManagementException.
     */
    public GetFirstEncodedEventBundleResponse getFirstEncodedEventBundle() throws CallHomeEventManagementException {
        try {
            File folder = storageFolderService.getFolder("event-data");
            File bundleFile = FileUtils.getFirstFile(folder, "zip");
            GetFirstEncodedEventBundleResponse response = null;
            if (bundleFile != null) {
                byte[] fileContents = org.apache.commons.io.FileUtils.readFileToByteArray(bundleFile);
                EncryptDataChunkResponse encryptedResponse = callHomeDialogService.encryptDataChunk(fileContents);
                response = new GetFirstEncodedEventBundleResponse()
                        .setUuid(bundleFile.getName())
                        .setBundleFileContents(encryptedResponse.getEncryptedData())
                        .setKey(encryptedResponse.getEncryptionKey());
            }
            return response;
        } catch (Throwable t) {
            throw new CallHomeEventManagementException(t);
        }
    }


	public void markEventBundleCompleted(String uuid) throws CallHomeEventManagementException {
        try {
            File folder = storageFolderService.getFolder("event-data");

            // Exact name match; listFiles returns null if the folder cannot be listed, which the
            // next check handles.
            File[] files = folder.listFiles((dir, name) -> {
                return name.equals(uuid);
            });

            if (files != null && files.length > 0) {
                // Deletes only the first match, and deleteQuietly does not throw if deletion
                // fails; an unknown uuid does nothing.
                org.apache.commons.io.FileUtils.deleteQuietly(files[0]);
            }
        } catch (Throwable t) {
            throw new CallHomeEventManagementException(t);
        }
    }



    public Schedule getSchedule() {
        // Looks the schedule up by the same fixed id used when it was queued in
        // handleTenantStartup.
        return taskExecutorService.getTaskSchedule(SCHEDULED_SUPPORT_BUNDLE_UPLOAD_UUID);
    }



}
