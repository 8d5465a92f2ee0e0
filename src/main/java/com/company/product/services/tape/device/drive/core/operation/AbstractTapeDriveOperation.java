/*
 * Shared steps for tape drive operations: getting the plugin-level drive service, sending attach
 * or detach requests to it, and matching cartridge records to the cartridge the plugin reports in
 * the drive. Attach and discovery both end in the private cartridge step. That step marks a
 * recorded cartridge offline, or removes it, when the drive is empty or holds a different
 * cartridge, then looks up or creates the record for the reported one. Progress is reported on a 0
 * to 100 scale, and the plugin call gets its own listener spanning 40 to 80. Failures can become
 * an alert on the drive or error info from the exception processing service.
 */
package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.drive.call.AttachDriveRequest;
import com.company.product.api.plugin.features.tape.drive.call.AttachDriveResponse;
import com.company.product.api.plugin.features.tape.drive.call.DetachDriveRequest;
import com.company.product.api.plugin.features.tape.drive.call.DetachDriveResponse;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.state.Alert;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.exception.TapeCartridgeDuplicatedException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.core.operation.AbstractTapeDeviceOperation;
import com.company.product.services.tape.device.drive.core.TapeDriveExceptionProcessingService;
import com.company.product.services.tape.device.drive.core.TapeDrivePluginService;
import com.company.product.services.tape.device.drive.core.TapeDriveService;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.StringUtils;

import org.springframework.beans.factory.annotation.Autowired;

public class AbstractTapeDriveOperation extends AbstractTapeDeviceOperation {
    /**
     * Injected collaborators; gr, tapeService, alerter, tapeCartridgeDiscoverService and the
     * others used here but not declared come from the superclass.
     */
    @Autowired
    protected AuthenticationService authenticationService;
    @Autowired
    protected TapeDriveService tapeDriveService;
    @Autowired
    protected TapeDrivePluginService tapeDrivePluginService;
    @Autowired
    protected TapeDriveExceptionProcessingService tapeDriveExceptionProcessingService;
    @Autowired
    protected TapeCartridgeService tapeCartridgeService;

    /**
     * Create and recreate pending share one title key, while change pending and none each have
     * their own; any other status throws FeatureNotSupportedException before an alert is built.
     * The localized title is prefixed with the drive name, and the reason becomes the alert text.
     */
    protected void createAlert(TapeDrive tapeDrive, StateInfo.CHANGE_STATUS changeStatus, String reason) {
        String title;
        switch (changeStatus) {
            case CREATE_PENDING:
            case RECREATE_PENDING:
                title = "services.tape.drive.alert.title1";
                break;
            case CHANGE_PENDING:
                title = "services.tape.drive.alert.title2";
                break;
            case NONE:
                title = "services.tape.drive.alert.title3";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported status " + changeStatus);
        }
        Alert alert = new Alert(0L,
                tapeDrive.getName() + ": " + Lang.get(title),
                reason);

        tapeDriveService.attachAlert(tapeDrive, alert);
    }

    /**
     * Reads the drive through the plugin using current rather than desired values, reports 30, 90
     * and 100, and matches its cartridge record. The resulting cartridge, or null for an empty
     * drive, is only logged.
     */
    protected void discoverTapeDrive(TapeDrive tapeDrive, ProgressListener progressListener) throws Throwable {
        tapeDrive = gr.reattach(tapeDrive);
        TapeCartridge cartridge = null;
        //with different config the physical tdrives cannot be compared
        if (tapeService.isConfigChangedOnRefresh(tapeDrive.getId())) {
            // Thrown before any plugin call, so no cartridge record is touched when the
            // configuration changed.
            throw new TapeException().setReason(TapeConstants.REASON.TAPE_DEVICE_CONFIG_CHANGED);
        }

        //get current value
        com.company.product.api.plugin.features.tape.drive.TapeDriveService pluginService = tapeDrivePluginService.getPluginTapeDriveService(tapeDrive.getId(), false, true);

        progressListener.report(30);

        GetDriveInfoResponse response = tapeDriveService.getDriveInfo(pluginService, tapeDrive);

        progressListener.report(90);

        // The cartridge part of the response decides the path: empty drive, same cartridge or
        // another one.
        cartridge = discoverCartridgeInTapeDrive(tapeDrive, response.getCartridge());

        progressListener.report(100);

        alerter.l7info(Options.prefixedBy(tapeDrive), "services.tape.drive.discover.finished", StringUtils.toString(cartridge));
    }

    /**
     * Returns null when the drive is empty, otherwise the created or updated cartridge record.
     * Offline marking of a previously recorded cartridge happens before the duplicate checks, so
     * it stays done even if a check fails later.
     */
    private TapeCartridge discoverCartridgeInTapeDrive(TapeDrive tapeDrive, PluginTapeCartridge pluginTapeCartridge) throws Throwable {
        tapeDrive = gr.reattach(tapeDrive);

        // Used only when marking cartridges offline; it stays null when the drive has no default
        // offline location, and gr is called only when one is set.
        TapeLocation defaultOfflineLocation = (null == tapeDrive.getDefaultOfflineLocation()) ? null : gr.reattach(tapeDrive.getDefaultOfflineLocation());
        if (tapeCartridgeDiscoverService.isEmptyDrive(pluginTapeCartridge)) {

            // Drive reported empty: a cartridge still recorded as inserted is marked offline if it
            // can be identified, and otherwise passed to removeOrMarkAsOffline.
            TapeCartridge cartridge = tapeCartridgeService.getInsertedCartridgeInDrive(tapeDrive);
            if (cartridge != null) {
                if (tapeCartridgeService.canIdentify(cartridge)) {
                    tapeCartridgeService.markCartridgeAsOffline(cartridge, defaultOfflineLocation);
                } else {
                    tapeCartridgeService.removeOrMarkAsOffline(cartridge, defaultOfflineLocation);
                }
            }

            return null;
        }

        //read cartridge identifiers
        String cartridgeUuid = pluginTapeCartridge.getIdentifier().getUuid();
        String barcode = pluginTapeCartridge.getIdentifier().getBarcode();

        // A recorded cartridge is the same one when either its UUID or its barcode equals the
        // reported value, because && binds tighter than || and each pair checks for null first.
        // Example: stored UUID null and barcode "A1", reported barcode "A1", gives sameCartridge
        // true, so the record stays. An unidentifiable record is passed to gr.remove whatever was
        // reported.
        TapeCartridge insertedCartridge = tapeCartridgeService.getInsertedCartridgeInDrive(tapeDrive);
        if (insertedCartridge != null) {
            if (tapeCartridgeService.canIdentify(insertedCartridge)) {
                boolean sameCartridge = insertedCartridge.getUuid() != null &&
                        insertedCartridge.getUuid().equals(cartridgeUuid) ||
                        insertedCartridge.getBarcode() != null &&
                                insertedCartridge.getBarcode().equals(barcode);
                if (!sameCartridge) {
                    tapeCartridgeService.markCartridgeAsOffline(insertedCartridge, defaultOfflineLocation);
                }
            } else {
                gr.remove(insertedCartridge);
            }
        }

        // Each identifier is checked for duplicates separately, and only when it is non-empty,
        // before any lookup or creation.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(cartridgeUuid)) {
            tapeCartridgeDiscoverService.checkDuplicatedItem(TapeCartridgeDuplicatedException.TYPE.UUID, tapeDrive, cartridgeUuid, null);
        }
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(barcode)) {
            tapeCartridgeDiscoverService.checkDuplicatedItem(TapeCartridgeDuplicatedException.TYPE.BARCODE, tapeDrive, barcode, null);
        }

        //look up existing cartridge by identifiers
        TapeCartridge cartridge = null;
        // UUID takes precedence. Barcode is used for lookup only when the UUID is null or empty.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(cartridgeUuid)) {
            cartridge = tapeCartridgeService.getByUuid(cartridgeUuid);
        } else if (barcode != null) {
            // An empty but non-null barcode still reaches getByBarcode, unlike the isNotEmpty
            // guard on the duplicate check above.
            cartridge = tapeCartridgeService.getByBarcode(barcode);
        }

        // No match by the chosen identifier creates a new record placed in this drive; a match is
        // updated as staying in this drive.
        if (cartridge == null) {//add new
            cartridge = tapeCartridgeDiscoverService.createNewInTapeDrive(tapeDrive, pluginTapeCartridge);
        } else {//update
            cartridge = tapeCartridgeDiscoverService.updateCartridgeByStayInTapeDrive(cartridge, tapeDrive, pluginTapeCartridge);
        }

        return cartridge;
    }

    /**
     * useDesiredValues chooses desired rather than current values when the plugin service is
     * obtained. The plugin reports progress through a listener spanning 40 to 80 of this one,
     * between the fixed reports 30 and 90. Request and response are logged, then the cartridge in
     * the attach response is matched, and the resulting record is discarded.
     */
    protected void attachTapeDrive(TapeDrive tapeDrive, ProgressListener progressListener, boolean useDesiredValues) throws Throwable {
        com.company.product.api.plugin.features.tape.drive.TapeDriveService pluginService = tapeDrivePluginService.getPluginTapeDriveService(tapeDrive.getId(), useDesiredValues, true);

        progressListener.report(30);

        AttachDriveRequest attachDriveRequest = new AttachDriveRequest();
        final ProgressListener pluginPl = progressListener.withSpan(40, 80);
        attachDriveRequest.setProgressListener(pluginPl::report);
        alerter.l7info(Options.prefixedBy(tapeDrive), "services.tape.drive.attach.request", StringUtils.toString(attachDriveRequest));
        AttachDriveResponse attachDriveResponse = pluginService.attach(attachDriveRequest);
        alerter.l7info(Options.prefixedBy(tapeDrive), "services.tape.drive.attach.response", StringUtils.toString(attachDriveResponse));

        progressListener.report(90);

        discoverCartridgeInTapeDrive(tapeDrive, attachDriveResponse.getCartridge());

        progressListener.report(100);
    }

    /**
     * progressListener may be null, as the attach operation passes; every report and the plugin
     * progress hook are then skipped. The cartridge update for the detached drive runs only after
     * the plugin call returns, so an exception from detach propagates and skips it.
     */
    public void detachTapeDrive(TapeDrive tapeDrive, ProgressListener progressListener) throws Throwable {
        com.company.product.api.plugin.features.tape.drive.TapeDriveService pluginService = tapeDrivePluginService.getPluginTapeDriveService(tapeDrive.getId(), false, true);
        if (progressListener != null) {
            progressListener.report(30);
        }
        DetachDriveRequest request = new DetachDriveRequest();
        alerter.l7info(Options.prefixedBy(tapeDrive), "services.tape.drive.detach.request", StringUtils.toString(request));
        if (progressListener != null) {
            final ProgressListener pluginPl = progressListener.withSpan(40, 80);
            request.setProgressListener(pluginPl::report);
        }
        DetachDriveResponse response = pluginService.detach(request);
        alerter.l7info(Options.prefixedBy(tapeDrive), "services.tape.drive.detach.response", StringUtils.toString(response));
        if (progressListener != null) {
            progressListener.report(100);
        }

        tapeCartridgeService.updateCartridgesOnDeviceDetachedOrRemoved(tapeDrive);
    }

    protected ErrorInfoResponse getErrorInfo(Throwable t, @N Job job, TapeDrive tapeDrive, @N TapeCartridge cartridge, ErrorInfoRequest.ACTION action) {
        ErrorInfoRequest request = new ErrorInfoRequest(t, job, tapeDrive, tapeDrive.getAssignedTransporter(), cartridge, action);
        return tapeDriveExceptionProcessingService.getErrorInfo(request);
    }
}
