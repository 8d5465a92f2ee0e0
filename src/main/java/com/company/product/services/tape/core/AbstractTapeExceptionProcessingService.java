/*
 * Turns a failed tape operation into an ErrorInfoResponse holding an event (the alarm), an alert
 * string and a reason string. The ErrorInfoRequest supplies the throwable, job, device, cartridge
 * and action. Subclasses implement getErrorInfo. handleCommonPluginException branches on the
 * TapeException reason and then often on the action, while handleCommonException covers any
 * throwable and builds detailed texts for duplicated cartridges. Fixed texts are localized through
 * Lang from keys held in static maps, so the helpers share no mutable state; of the injected
 * beans, the handlers here call only tapeService.
 */
package com.company.product.services.tape.core;

import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.exception.TapeCartridgeDuplicatedException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.event.EventError178;
import com.company.product.services.tape.core.event.EventError179;
import com.company.product.services.tape.core.event.EventError200;
import com.company.product.services.tape.core.event.EventError218;
import com.company.product.services.tape.core.event.EventError228;
import com.company.product.services.tape.core.event.EventError231;
import com.company.product.services.tape.core.event.EventError257;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.Utils;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.StringUtils;

/**
 * Base service for tape services
 */
public abstract class AbstractTapeExceptionProcessingService {

    /** Components of library. */
    public enum COMPONENT {
        /**
         * Each of these four constants has a title key in COMPONENT_TO_COMPONENT_TITLE_KEY, so
         * getComponentName resolves any non-null value without throwing.
         */
        CHANGER,
        DRIVE,
        SLOT,
        TAPE
    }

    /** Existing tape reasons types. */
    public enum REASON_TYPE {
        /**
         * Both constants have a key in REASON_TO_REASON_TYPE_TITLE_KEY, read by getReasonType.
         */
        FULL,
        EMPTY
    }

    /** Generic errors. */
    public enum REASON_ERROR {
        /**
         * These are message selectors rather than TapeException reasons; the plugin handler
         * renders several tape reasons through a differently named constant, e.g. TAPE_IS_FULL
         * through CARTRIDGE_FULL and TAPE_BAD_REPO_ID through CARTRIDGE_CORRUPTED.
         */
        DRIVE_BUSY,
        SLOT_BUSY,
        DRIVE_OR_SLOT_BUSY,
        CHANGER_BUSY,
        CHANGER_NOT_RESPOND,
        HARDWARE_FAILURE,
        CARTRIDGE_CORRUPTED,
        POWER_OR_HARDWARE,
        DRIVE_EMPTY,
        SLOT_EMPTY,
        DRIVE_FULL,
        SLOT_FULL,
        CHANGER_BAD_STATE,
        CARTRIDGE_FULL,
        NO_DATA_DETECTED,
        CARTRIDGE_WRITE_PROTECTED,
        CARTRIDGE_ERROR,
        DEVICE_NOT_SUPPORT_HARDWARE,
        DEVICE_REQUIRE_CLEAN,
        BLOCKSIZE_IS_NOT_SUPPORTED,
        LIBRARY_NOT_GRANTED,
        CARTRIDGE_NOT_GRANTED,
        TAPE_WORM,
        TAPE_CLEANING,
        TRANSPORTER_CONNECTION_FAILED,
        TAPE_DEVICE_IO_ERROR,
        TAPE_DEVICE_NOT_OPENED,
        TAPE_DEVICE_CONFIG_CHANGED,
        MOVE_FAILED,
        ACCESS_DENIED,
        INTERNAL_ERROR
    }

    protected @Autowired @Qualifier("AlerterTape") Alerter alerter;
    protected @Autowired GenericResolver gr;
    /**
     * Resolves the device that owns a container, whether that device is a library, and the
     * container and device type labels used in duplicate-cartridge texts.
     */
    protected @Autowired TapeService tapeService;
    protected @Autowired TapeCartridgeService tapeCartridgeService;

    /**
     * Subclasses supply the entry point; the protected handlers below build responses they can
     * return.
     */
    public abstract ErrorInfoResponse getErrorInfo(final ErrorInfoRequest request);

    /**
     * The request's throwable must be a TapeException, or the cast throws ClassCastException. Most
     * branches pick EventError228 when a cartridge is known and EventError257 otherwise, with
     * action-specific events only for REFRESH, READ and SCAN. CREATE and EDIT under the
     * transporter, I/O and not-opened reasons leave the alarm null, so the response then carries
     * only the alert and the reason. reasonText stays null for a null reason and for
     * TAPE_DEVICE_IO_ERROR, ACCESS_DENIED and UNSUPPORTED_BLOCKSIZE.
     */
    protected ErrorInfoResponse handleCommonPluginException(final ErrorInfoRequest request) {
        final TapeException t = (TapeException) request.getThrowable();
        final Job job = request.getJob();
        final TapeDevice device = request.getTapeDevice();

        final TapeCartridge cartridge = request.getTapeCartridge();
        BasicEvent alarm = null;
        String alert = null;
        String reasonText = null;

        // A reason-less exception falls back to its message for both the event text and the alert,
        // while reasonText stays null.
        if (t.getReason() == null) {
            if (cartridge != null) {
                alarm = new EventError228(job, device, cartridge, getActionName(request.getAction()), Utils.getMessage(t));
            } else {
                alarm = new EventError257(device, getActionName(request.getAction()), Utils.getMessage(t));
            }
            alert = Utils.getMessage(t);
        } else {
            switch (t.getReason()) {
            // Connection loss: reasonText is the transporter-failure text and the alert names the
            // device as disconnected. For REFRESH, EventError257 is chosen with the job when one
            // exists, else EventError179 with the null job. For example, a refresh outside any job
            // yields EventError179.
            case TRANSPORTER_UNAVAILABLE:
                reasonText = getReasonText(REASON_ERROR.TRANSPORTER_CONNECTION_FAILED);
                // Switching on a null action throws NullPointerException, so reasons handled with
                // an inner switch need a non-null action.
                switch (request.getAction()) {
                case CREATE:
                case EDIT:
                    // No event for create or edit; the alert and reason set after the switch still
                    // apply.
                    break;
                case REFRESH:
                    if (job != null) {
                        alarm = new EventError257(job, device, getActionName(request.getAction()), reasonText);
                    } else {
                        alarm = new EventError179(job, device, getActionName(request.getAction()));
                    }
                    break;
                default:
                    if (cartridge != null) {
                        alarm = new EventError228(job, device, cartridge, getActionName(request.getAction()), reasonText);
                    } else {
                        alarm = new EventError257(device, getActionName(request.getAction()), reasonText);
                    }
                    break;
                }
                // getDisconnection dereferences the device, so this reason needs a non-null device
                // for every action.
                alert = getDisconnection(device);
                break;
            // I/O error: REFRESH chooses EventError218 or EventError178 depending on whether a
            // cartridge is known. Other actions carry the device I/O text. The alert reports a
            // hardware failure and names the cartridge when one is known.
            case TAPE_DEVICE_IO_ERROR:
                switch (request.getAction()) {
                case CREATE:
                case EDIT:
                    break;
                case REFRESH:
                    if (cartridge != null) {
                        alarm = new EventError218(job, device, cartridge, getActionName(request.getAction()));
                    } else {
                        alarm = new EventError178(job, device, getActionName(request.getAction()));
                    }
                    break;
                default:
                    if (cartridge != null) {
                        alarm = new EventError228(job, device, cartridge, getActionName(request.getAction()), getReasonText(REASON_ERROR.TAPE_DEVICE_IO_ERROR));
                    } else {
                        alarm = new EventError257(device, getActionName(request.getAction()), getReasonText(REASON_ERROR.TAPE_DEVICE_IO_ERROR));
                    }
                    break;
                }
                if (cartridge != null) {
                    alert = getHardwareFailureByCartridge(device, cartridge);
                } else {
                    alert = getHardwareFailure(device);
                }
                break;
            case TAPE_DEVICE_NOT_OPENED:
                // reasonText holds the power-or-hardware text, while the event for non-refresh
                // actions carries the not-opened text, so the two strings in the response differ.
                reasonText = getReasonText(REASON_ERROR.POWER_OR_HARDWARE);
                switch (request.getAction()) {
                case CREATE:
                case EDIT:
                    break;
                case REFRESH:
                    // A refresh reports EventError179 whether or not a cartridge is known.
                    alarm = new EventError179(job, device, getActionName(request.getAction()));
                    break;
                default:
                    if (cartridge != null) {
                        alarm = new EventError228(job, device, cartridge, getActionName(request.getAction()), getReasonText(REASON_ERROR.TAPE_DEVICE_NOT_OPENED));
                    } else {
                        alarm = new EventError257(device, getActionName(request.getAction()), getReasonText(REASON_ERROR.TAPE_DEVICE_NOT_OPENED));
                    }
                    break;
                }
                alert = getDisconnection(device);
                break;
            case TAPE_DEVICE_CONFIG_CHANGED:
                reasonText = getReasonText(REASON_ERROR.TAPE_DEVICE_CONFIG_CHANGED);
                // The config-change event is always EventError257 without the cartridge, even when
                // one is present, and the alert repeats the reason text.
                alarm = new EventError257(device, getActionName(request.getAction()), getReasonText(REASON_ERROR.TAPE_DEVICE_CONFIG_CHANGED));
                alert = reasonText;
                break;
            case ACCESS_DENIED:
                // reasonText is left null here; the access-denied text goes only into the event,
                // and the alert is the generic hardware-failure text.
                if (cartridge != null) {
                    alarm = new EventError228(job, device, cartridge, getActionName(request.getAction()), getReasonText(REASON_ERROR.ACCESS_DENIED));
                    alert = getHardwareFailureByCartridge(device, cartridge);
                } else {
                    alarm = new EventError257(device, getActionName(request.getAction()), getReasonText(REASON_ERROR.ACCESS_DENIED));
                    alert = getHardwareFailure(device);
                }
                break;
            case INTERNAL_ERROR:
                reasonText = getReasonText(REASON_ERROR.INTERNAL_ERROR);
                alarm = new EventError257(device, getActionName(request.getAction()), reasonText);
                // The alert uses the device name and its type label, so the device must be
                // non-null.
                alert = Lang.get("services.tape.alert.library.responding.empty", device.getName(), getDeviceType(device));
                break;
            case UNSUPPORTED_COMPRESSION:
                // Unsupported compression uses the hardware-not-supported text for reason, event
                // and alert alike.
                reasonText = getReasonText(REASON_ERROR.DEVICE_NOT_SUPPORT_HARDWARE);
                if (cartridge != null) {
                    alarm = new EventError228(job, device, cartridge, getActionName(request.getAction()), reasonText);
                } else {
                    alarm = new EventError257(device, getActionName(request.getAction()), reasonText);
                }
                alert = reasonText;
                break;
            case UNSUPPORTED_BLOCKSIZE:
                // The alert comes from a fixed key with no arguments. READ and SCAN report
                // EventError200 with the cartridge, which may be null. Other actions use the
                // blocksize text, and reasonText stays null.
                alert = Lang.get("services.tape.alert.device.unsupported.blocksize");
                switch (request.getAction()) {
                case READ:
                case SCAN:
                    alarm = new EventError200(device, cartridge);
                    break;
                default:
                    if (cartridge != null) {
                        alarm = new EventError228(job, device, cartridge, getActionName(request.getAction()), getReasonText(REASON_ERROR.BLOCKSIZE_IS_NOT_SUPPORTED));
                    } else {
                        alarm = new EventError257(device, getActionName(request.getAction()), getReasonText(REASON_ERROR.BLOCKSIZE_IS_NOT_SUPPORTED));
                    }
                    break;
                }
                break;
            case TAPE_BAD_REPO_ID:
                // This case and the four after it share one shape: a REASON_ERROR text serves as
                // both reasonText and alert, and the event is EventError228 or EventError257 by
                // cartridge presence.
                reasonText = getReasonText(REASON_ERROR.CARTRIDGE_CORRUPTED);
                if (cartridge != null) {
                    alarm = new EventError228(job, device, cartridge, getActionName(request.getAction()), reasonText);
                } else {
                    alarm = new EventError257(device, getActionName(request.getAction()), reasonText);
                }
                alert = reasonText;
                break;
            case CARTRIDGE_PROTECTED:
                reasonText = getReasonText(REASON_ERROR.CARTRIDGE_WRITE_PROTECTED);
                if (cartridge != null) {
                    alarm = new EventError228(job, device, cartridge, getActionName(request.getAction()), reasonText);
                } else {
                    alarm = new EventError257(device, getActionName(request.getAction()), reasonText);
                }
                alert = reasonText;
                break;
            case TAPE_REPO_INCONSISTENCY:
                reasonText = getReasonText(REASON_ERROR.CARTRIDGE_ERROR);
                if (cartridge != null) {
                    alarm = new EventError228(job, device, cartridge, getActionName(request.getAction()), reasonText);
                } else {
                    alarm = new EventError257(device, getActionName(request.getAction()), reasonText);
                }
                alert = reasonText;
                break;
            case NO_DATA_DETECTED:
                reasonText = getReasonText(REASON_ERROR.NO_DATA_DETECTED);
                if (cartridge != null) {
                    alarm = new EventError228(job, device, cartridge, getActionName(request.getAction()), reasonText);
                } else {
                    alarm = new EventError257(device, getActionName(request.getAction()), reasonText);
                }
                alert = reasonText;
                break;
            case TAPE_IS_FULL:
                // Worked case: TAPE_IS_FULL on a WRITE with a cartridge gives reasonText = alert =
                // the cartridge-full text, and EventError228(job, device, cartridge, write label,
                // that text).
                reasonText = getReasonText(REASON_ERROR.CARTRIDGE_FULL);
                if (cartridge != null) {
                    alarm = new EventError228(job, device, cartridge, getActionName(request.getAction()), reasonText);
                } else {
                    alarm = new EventError257(device, getActionName(request.getAction()), reasonText);
                }
                alert = reasonText;
                break;
            default:
                // Any other reason uses the exception message, like the reason-less branch, but
                // also fills reasonText.
                reasonText = Utils.getMessage(t);
                if (cartridge != null) {
                    alarm = new EventError228(job, device, cartridge, getActionName(request.getAction()), reasonText);
                } else {
                    alarm = new EventError257(device, getActionName(request.getAction()), reasonText);
                }
                alert = reasonText;
                break;
            }
        }
        return new ErrorInfoResponse(alarm, alert, reasonText);
    }

    /**
     * Handles any throwable. The default response uses the throwable's message as reasonText and
     * alert, with EventError228 or EventError257 chosen by cartridge presence. Only a
     * TapeCartridgeDuplicatedException replaces all three values with texts naming both containers
     * that hold the same identifier.
     */
    protected ErrorInfoResponse handleCommonException(final ErrorInfoRequest request) {
        final Throwable t = request.getThrowable();
        final Job job = request.getJob();
        final TapeDevice device = request.getTapeDevice();
        final TapeCartridge cartridge = request.getTapeCartridge();
        String reasonText = Utils.getMessage(t);

        BasicEvent alarm;
        // by default
        if (cartridge != null) {
            alarm = new EventError228(job, device, cartridge, getActionName(request.getAction()), reasonText);
        } else {
            alarm = new EventError257(device, getActionName(request.getAction()), reasonText);
        }

        String alert = reasonText;

        if (t instanceof TapeCartridgeDuplicatedException) {
            final TapeCartridgeDuplicatedException exception = (TapeCartridgeDuplicatedException) t;
            final String duplicatedItem;
            String duplicatedItemLowerCase = "";
            // A UUID label is uppercased and used in both texts. A barcode label is capitalized
            // (first letter only) for the first text and left as localized for the second text and
            // the alert, so the sentence reads naturally when the two texts are joined.
            if (TapeCartridgeDuplicatedException.TYPE.UUID == exception.getType()) {
                duplicatedItem = Lang.get("common.uuid").toUpperCase();
                duplicatedItemLowerCase = duplicatedItem;
            } else {
                duplicatedItem = StringUtils.capitalize(Lang.get("common.barcode"));
                duplicatedItemLowerCase = Lang.get("common.barcode");
            }

            final TapeCartridgeContainer firstContainer = exception.getFirstContainer();
            final TapeCartridgeContainer secondContainer = exception.getSecondContainer();
            // Both containers must resolve to devices, since each device's name is read when
            // building the texts below.
            final TapeDevice firstDevice = tapeService.getTapeDeviceFromContainer(exception.getFirstContainer());
            final TapeDevice secondDevice = tapeService.getTapeDeviceFromContainer(exception.getSecondContainer());
            final boolean firstIsLibrary = tapeService.isLibrary(firstDevice);
            final boolean secondIsLibrary = tapeService.isLibrary(secondDevice);

            reasonText = Lang.get("services.tape.reason.duplicated.cartridge.identify");

            // The type labels are fixed here rather than taken from getDeviceType, because library
            // status comes from tapeService.isLibrary, not from the device type field.
            final String deviceType = Lang.get("common.type.tapelibrary");
            final String sdType = Lang.get("common.type.tapestandalonedrive");

            // A library text also names the container and its type from
            // getl7TapeCartridgeContainerType; a standalone-drive text names only the device and
            // its type.
            final String firstText = firstIsLibrary ?
                    Lang.get("notification.error231.text.tl", duplicatedItem, firstDevice.getName(), deviceType, firstContainer.getName(), tapeService.getl7TapeCartridgeContainerType(firstContainer)) :
                        Lang.get("notification.error231.text.sd", duplicatedItem, firstDevice.getName(), sdType);
            final String secondText = secondIsLibrary ?
                    Lang.get("notification.error231.text.tl", duplicatedItemLowerCase, secondDevice.getName(), deviceType, secondContainer.getName(), tapeService.getl7TapeCartridgeContainerType(secondContainer)) :
                        Lang.get("notification.error231.text.sd", duplicatedItemLowerCase, secondDevice.getName(), sdType);

            if (cartridge != null) {
                // With a cartridge, the event is built with a null job, unlike the default
                // EventError228 above, and embeds both texts in its reason. Without a cartridge,
                // EventError231 takes the identifier label and both texts separately.
                alarm = new EventError228(null, device, cartridge, getActionName(request.getAction()), Lang.get("services.tape.reason.duplicated.cartridge", firstText, secondText, duplicatedItem));
            } else {
                alarm = new EventError231(device, duplicatedItem, firstText, secondText );
            }
            // The alert also names the type of the request's own device via getl7DeviceType, so
            // that device must be non-null.
            alert = Lang.get("services.tape.alert.duplicated.cartridge.identify", firstText, secondText, duplicatedItemLowerCase, tapeService.getl7DeviceType(device));
        }
        return new ErrorInfoResponse(alarm, alert, reasonText);

    }

    /** Actions of device. */
    private static final Map<ErrorInfoRequest.ACTION, String> ACTION_TO_ACTION_TITLE_KEY = CollectionUtils.map(
            ErrorInfoRequest.ACTION.CREATE, "services.tape.action.create",
            ErrorInfoRequest.ACTION.EDIT, "services.tape.action.edit",
            ErrorInfoRequest.ACTION.REMOVE, "services.tape.action.remove",
            ErrorInfoRequest.ACTION.ATTACH, "services.tape.action.attach",
            ErrorInfoRequest.ACTION.DETACH, "services.tape.action.detach",
            ErrorInfoRequest.ACTION.REFRESH, "services.tape.action.refresh",
            ErrorInfoRequest.ACTION.READ, "services.tape.action.read",
            ErrorInfoRequest.ACTION.WRITE, "services.tape.action.write",
            ErrorInfoRequest.ACTION.SCAN, "services.tape.action.scan",
            ErrorInfoRequest.ACTION.SCAN_BARCODE, "services.tape.action.scan.barcode",
            ErrorInfoRequest.ACTION.ERASE, "services.tape.action.erase",
            ErrorInfoRequest.ACTION.MOVE, "services.tape.action.move",
            ErrorInfoRequest.ACTION.INITIALIZE, "services.tape.action.initialize",
            ErrorInfoRequest.ACTION.EJECT, "services.tape.action.eject",
            ErrorInfoRequest.ACTION.ClEAN, "services.tape.action.clean");

    /**
     * Looks up the action's key in ACTION_TO_ACTION_TITLE_KEY and localizes it; null gives the
     * not-available text. An action with no entry throws FeatureNotSupportedException instead of
     * producing empty text. Every event built in the handlers above passes through here, so an
     * unmapped action makes the whole handler throw.
     */
    public String getActionName(ErrorInfoRequest.ACTION action) {
        String actionKey;
        if (action == null) {
            actionKey = "common.na";
        } else {
            actionKey = ACTION_TO_ACTION_TITLE_KEY.get(action);
            if (actionKey == null) {
                throw new FeatureNotSupportedException("device action unsupported: " + action);
            }
        }
        return Lang.get(actionKey);
    }

    /** Device components to title keys. */
    private static final Map<ErrorInfoRequest.ACTION, String> COMPONENT_TO_COMPONENT_TITLE_KEY = CollectionUtils.map(
            COMPONENT.CHANGER, "services.tape.component.changer",
            COMPONENT.DRIVE, "services.tape.component.drive",
            COMPONENT.SLOT, "services.tape.component.slot",
            COMPONENT.TAPE, "services.tape.component.tape");

    /**
     * Same lookup pattern as getActionName: null yields the not-available text and an unmapped
     * component throws FeatureNotSupportedException.
     */
    protected String getComponentName(COMPONENT component) {
        String componentKey;
        if (component == null) {
            componentKey = "common.na";
        } else {
            componentKey = COMPONENT_TO_COMPONENT_TITLE_KEY.get(component);
            if (componentKey == null) {
                throw new FeatureNotSupportedException("device component unsupported: " + component);
            }
        }
        return Lang.get(componentKey);
    }

    /** Reason types to title keys. */
    private static final Map<ErrorInfoRequest.ACTION, String> REASON_TO_REASON_TYPE_TITLE_KEY = CollectionUtils.map(
            REASON_TYPE.EMPTY, "services.tape.component.is.empty",
            REASON_TYPE.FULL, "services.tape.component.is.full");

    /**
     * Unlike getActionName and getComponentName, this lookup does not check for a missing entry,
     * so its result for a non-null argument depends only on the map.
     */
    protected String getReasonType(REASON_TYPE reasonType) {
        String reasonTypeKey;
        if (reasonType == null) {
            reasonTypeKey = "common.na";
        } else {
            reasonTypeKey = REASON_TO_REASON_TYPE_TITLE_KEY.get(reasonType);
        }
        return Lang.get(reasonTypeKey);
    }

    /**
     * Any type other than standalone drive, including a null type, gets the library label; the
     * device itself must be non-null.
     */
    protected String getDeviceType(final TapeDevice tapeDevice) {
        return TapeDevice.TYPE.TAPE_STANDALONE_DRIVE == tapeDevice.getType() ?
                Lang.get("common.type.tapestandalonedrive") :
                Lang.get("common.type.tapelibrary");
    }


    /**
     * Builds the alert text naming the device and its type label, used when no cartridge is known.
     */
    protected String getHardwareFailure(final TapeDevice tapeDevice) {
        return Lang.get("services.tape.alert.hardware.failure", tapeDevice.getName(), getDeviceType(tapeDevice));
    }

    /**
     * Same as getHardwareFailure but adds the cartridge name, produced by
     * CommonUtils.getNoneOnEmptyName.
     */
    protected String getHardwareFailureByCartridge(final TapeDevice tapeDevice, final TapeCartridge cartridge) {

        return Lang.get("services.tape.alert.hardware.failure.cartridge", tapeDevice.getName(), getDeviceType(tapeDevice), CommonUtils.getNoneOnEmptyName(cartridge));
    }

    /**
     * The alert names only the device, not its type.
     */
    protected String getDisconnection(final TapeDevice tapeDevice) {
        return Lang.get("services.tape.alert.transporter.unavailable", tapeDevice.getName());
    }

    /**
     * With a library drive, the text adds the drive index and the drive label; otherwise it names
     * only the cartridge, device and device type.
     */
    protected String getUnableToRewindReasonText(final TapeDevice device, final TapeCartridge cartridge, final TapeLibraryDrive libraryDrive) {
        if (libraryDrive != null) {
            return Lang.get("services.tape.reason.unable.to.rewind.library", CommonUtils.getNoneOnEmptyName(cartridge), device.getName(), getDeviceType(device), libraryDrive.getIndex(), Lang.get("common.type.drive"));
        } else {
            return Lang.get("services.tape.reason.unable.to.rewind.drive", CommonUtils.getNoneOnEmptyName(cartridge), device.getName(), getDeviceType(device));
        }
    }

    /** Generic errors to standard message keys. */
    private static final Map<ErrorInfoRequest.ACTION, String> REASON_TEXT_KEY = CollectionUtils.map(
     REASON_ERROR.DRIVE_BUSY, "services.tape.reason.drive.busy",
     REASON_ERROR.SLOT_BUSY, "services.tape.reason.slot.busy",
     REASON_ERROR.DRIVE_OR_SLOT_BUSY, "services.tape.reason.drive.or.slot.is.busy",
     REASON_ERROR.CHANGER_BUSY, "services.tape.reason.changer.busy",
     REASON_ERROR.CHANGER_NOT_RESPOND, "services.tape.reason.changer.not.responding",
     REASON_ERROR.HARDWARE_FAILURE, "services.tape.reason.cartridge.hardware.failure",
     REASON_ERROR.CARTRIDGE_CORRUPTED, "services.tape.reason.cartridge.corrupted",
     REASON_ERROR.POWER_OR_HARDWARE, "services.tape.reason.power.or.hardware",
     REASON_ERROR.DRIVE_EMPTY, "services.tape.reason.drive.empty",
     REASON_ERROR.SLOT_EMPTY, "services.tape.reason.slot.empty",
     REASON_ERROR.DRIVE_FULL, "services.tape.reason.drive.full",
     REASON_ERROR.SLOT_FULL, "services.tape.reason.slot.full",
     REASON_ERROR.CHANGER_BAD_STATE, "services.tape.reason.changer.bad.state",
     REASON_ERROR.CARTRIDGE_FULL, "services.tape.reason.cartridge.full",
     REASON_ERROR.NO_DATA_DETECTED, "services.tape.reason.no.data.detected",
     REASON_ERROR.CARTRIDGE_WRITE_PROTECTED, "services.tape.reason.cartridge.write.protected",
     REASON_ERROR.CARTRIDGE_ERROR, "services.tape.reason.cartridge.error",
     REASON_ERROR.DEVICE_NOT_SUPPORT_HARDWARE, "services.tape.reason.device.not.support.hardware",
     REASON_ERROR.DEVICE_REQUIRE_CLEAN, "services.tape.reason.device.requires.cleaning",
     REASON_ERROR.BLOCKSIZE_IS_NOT_SUPPORTED, "services.tape.reason.blocksize.is.not.supported",
     REASON_ERROR.LIBRARY_NOT_GRANTED, "services.tape.lock.library.not.granted",
     REASON_ERROR.CARTRIDGE_NOT_GRANTED, "services.tape.lock.cartridge.not.granted",
     REASON_ERROR.TAPE_WORM, "services.tape.reason.tape.worm",
     REASON_ERROR.TAPE_CLEANING, "services.tape.reason.tape.cleaning",
     REASON_ERROR.TRANSPORTER_CONNECTION_FAILED,"services.tape.reason.transporter.connection.failed",
     REASON_ERROR.TAPE_DEVICE_IO_ERROR,"services.tape.reason.device.io.error",
     REASON_ERROR.TAPE_DEVICE_NOT_OPENED,"services.tape.reason.device.not.opened.error",
     REASON_ERROR.TAPE_DEVICE_CONFIG_CHANGED,"services.tape.reason.device.config.changed",
     REASON_ERROR.MOVE_FAILED,"services.tape.reason.move.failed",
     REASON_ERROR.ACCESS_DENIED,"services.tape.reason.access.denied",
     REASON_ERROR.INTERNAL_ERROR,"services.tape.reason.library.responding.empty");

    /**
     * Resolves a message key from REASON_TEXT_KEY and localizes it; null gives the not-available
     * text. Every REASON_ERROR constant has an entry, so any non-null argument finds a key.
     */
    public String getReasonText(REASON_ERROR reasonError) {
        String reasonKey;
        if (reasonError == null) {
            reasonKey = "common.na";
        } else {
            reasonKey = REASON_TEXT_KEY.get(reasonError);
        }
        return Lang.get(reasonKey);
    }

}
