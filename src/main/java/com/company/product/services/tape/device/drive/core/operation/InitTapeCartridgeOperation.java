/*
 * Initializes the cartridge in its assigned drive through the drive plugin and records the result
 * on the cartridge. The cartridge is marked WRITING, then a plugin request is built from the drive
 * and the previous cartridge UUID and sent to the plugin. On success the new UUID, the previous
 * UUID and the drive's block size are stored on the cartridge. On failure the error details for
 * INITIALIZE set the cartridge's failed state, a write-protected flag and an alarm, and the alert
 * text is rethrown; this run takes no locks and registers no operation itself.
 */
package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.api.plugin.features.tape.drive.TapeDriveService;
import com.company.product.api.plugin.features.tape.drive.call.InitializeCartridgeRequest;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.InitTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

@Component("DriveInitTapeCartridgeOperation")
public class InitTapeCartridgeOperation extends AbstractTapeDriveOperation {

	public void run(final InitTapeCartridgeRequest request) throws TapeDriveServiceException, TapeCartridgeServiceException {
		final DateTime startDate = DatetimeUtils.getCurrentDatetime();
		TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());

		// The drive is resolved outside the try, so a failed lookup skips the failure handling
		// below.
		TapeDrive drive = tapeDriveService.getByAssignedCartridge(cartridge);
		try {
			alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.init.starts", request.getInitiator(),
					StringUtils.toString(cartridge));

			// WRITING is set before the device call; the catch block overwrites it through the
			// failed-initialize update.
			cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.WRITING);
			TapeDriveService pluginTapeCartridge = tapeDrivePluginService.getPluginTapeDriveService(drive.getId());
			InitializeCartridgeRequest initializeRequest = tapeDrivePluginService.createTapeInitiatingRequest(drive,
					request.getPreviousCartridgeUuid());
			alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.init.requests", StringUtils.toString(initializeRequest));
			pluginTapeCartridge.initializeCartridge(initializeRequest);

			// Values are taken from the request sent to the plugin, so the stored UUIDs match what
			// the device was asked to write.
			cartridge = tapeCartridgeService.updateOnSucceededInitialize(cartridge, initializeRequest.getCartridgeUuid(),
					initializeRequest.getPreviousCartridgeUuid(), drive.getBlockSize());
			alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.init.finished",
					Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(), StringUtils.toString(cartridge));
		} catch (Throwable t) {
			alerter.l7error(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.init.failed", Utils.getDescription(t));
			alerter.error(t);
			ErrorInfoResponse response = getErrorInfo(t, request.getJob(), drive, cartridge, ErrorInfoRequest.ACTION.INITIALIZE);

			TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo = getGeneralState(t, response.getAlarm());
			// The write-protected check on the throwable is passed along so the cartridge update
			// can tell that case apart from other failures.
			tapeCartridgeService.updateOnFailedInitialize(cartridge, getGeneralState(t, response.getAlarm()),
					isFailedByWriteProtected(t));

			createCartridgeAlarm(stateInfo, response.getAlarm());

			// The caller receives only the alert text from the error details, not the original
			// throwable.
			throw new TapeDriveServiceException(response.getAlert());
		}
	}
}
