/*
 * Turns what a tape device reports about the cartridge it holds into stored TapeCartridge rows. A
 * cartridge seen for the first time is created and saved, and a known one is moved to the
 * reporting device and brought back online. A scan is allowed only when the drive holds the
 * expected cartridge. Every path copies uuid, previous uuid, barcode and label through setHeader,
 * which keeps stored values the device did not read unless identity is reset. checkDuplicatedItem
 * separately refuses a uuid or barcode that is already online in another container.
 */
package com.company.product.services.tape.cartridge.core;

import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.cartridge.core.exception.TapeCartridgeDiffIdentifierException;
import com.company.product.services.tape.cartridge.core.exception.TapeCartridgeDuplicatedException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Keeps the stored cartridges in line with the cartridges a device reports: new ones are added,
 * known ones follow the device they are found in, and their headers (uuid, barcode, label) are
 * taken from what the device read.
 */
@Service
public class TapeCartridgeDiscoverService {

    /**
     * The tape alerter, used for the discovery log line.
     */
    @Autowired
    @Qualifier("AlerterTape")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private TapeService tapeService;

    /**
     * The device reported no cartridge.
     */
    public boolean isEmptyDrive(PluginTapeCartridge pluginCartridge) {
        // A report with no identifier counts as an empty drive, just like no report at all.
        return pluginCartridge == null || pluginCartridge.getIdentifier() == null;
    }

    /**
     * Throws when another stored cartridge with the same uuid or barcode is online in another
     * container; sameCartridge, when given, is the one the value belongs to.
     */
    public void checkDuplicatedItem(TapeCartridgeDuplicatedException.TYPE type, TapeCartridgeContainer container, String value,
                                    TapeCartridge sameCartridge) throws TapeCartridgeDuplicatedException {
        // Only TYPE.UUID searches the uuid field; any other type searches barcodes.
        String field = TapeCartridgeDuplicatedException.TYPE.UUID == type ? TapeCartridge.UUID_FIELD : TapeCartridge.BARCODE_FIELD;
        for (TapeCartridge other : gr.getMultipleByAttribute(TapeCartridge.class, null, field, value)) {
            // The cartridge the value belongs to is skipped by id, so reporting a cartridge's own
            // uuid again never counts as a duplicate.
            if (sameCartridge != null && Objects.equals(other.getId(), sameCartridge.getId())) {
                continue;
            }
            TapeCartridgeContainer otherContainer = tapeService.getCartridgeCurrentLocation(other);
            // A match with no current location, or one in the same container, is allowed; only a
            // match located in another container throws. For example, barcode B1 found in slot 4
            // while checking drive 2 throws.
            if (otherContainer != null && !isSameContainer(otherContainer, container)) {
                throw new TapeCartridgeDuplicatedException(Lang.get("services.tape.reason.duplicated.cartridge.identify"), type, otherContainer, container);
            }
        }
    }

    private static boolean isSameContainer(Identifiable first, Identifiable second) {
        // Equal ids are not enough: the real entity classes must also match, so a drive and a slot
        // that share a numeric id are different containers. Hibernate.getClass looks through
        // proxies.
        return Objects.equals(first.getId(), second.getId()) && Objects.equals(
                org.hibernate.Hibernate.getClass(first), org.hibernate.Hibernate.getClass(second));
    }

    /**
     * A cartridge seen for the first time: it joins the device's default media pool, and it is
     * blank until initialized, or unknown until scanned when it has a uuid.
     */
    public TapeCartridge createNewInTapeDrive(TapeDevice device, PluginTapeCartridge pluginCartridge) {
        // Reattached so that its location and default media pool can be read.
        device = gr.reattach(device);
        TapeCartridge cartridge = new TapeCartridge()
                .setDevice(device)
                .setLocation(device.getLocation())
                .setMediaPool(device.getDefaultMediaPool())
                .setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE)
                .setStateInfo(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.OK)
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
        // resetIdentity is true, so the uuid and previous uuid are taken as read even when they
        // are null.
        setHeader(cartridge, pluginCartridge.getIdentifier(), true);
        // A cleaning barcode makes the type and contents CLEANING. Otherwise, with no uuid read
        // the contents are EMPTY, and with a uuid they are UNKNOWN until a scan reads its backups.
        if (TapeCartridgeService.isCleaningBarcode(cartridge.getBarcode())) {
            cartridge.setType(TapeCartridge.TAPE_CARTRIDGE_TYPE.CLEANING).setContents(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.CLEANING);
        } else {
            cartridge.setContents(cartridge.getUuid() == null ? TapeCartridge.TAPE_CARTRIDGE_CONTENTS.EMPTY : TapeCartridge.TAPE_CARTRIDGE_CONTENTS.UNKNOWN);
        }
        cartridge = gr.saveAndFlush(cartridge);
        alerter.l7info(Options.prefixedBy(device, cartridge), "services.tape.cartridge.discovered", StringUtils.toString(cartridge));
        return cartridge;
    }

    /**
     * A known cartridge was found in the device: it is online there again.
     */
    public TapeCartridge updateCartridgeByStayInTapeDrive(TapeCartridge cartridge, TapeDevice device, PluginTapeCartridge pluginCartridge) {
        device = gr.reattach(device);
        cartridge = gr.reattach(cartridge);
        // Device and location are always replaced by those of the reporting device.
        cartridge.setDevice(device).setLocation(device.getLocation()).setUpdated(DatetimeUtils.getCurrentDatetime());
        // Only OFFLINE becomes ONLINE; any other status is kept.
        if (TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE == cartridge.getStatus()) {
            cartridge.setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
        }
        // false: a uuid the device did not read keeps the stored one.
        setHeader(cartridge, pluginCartridge.getIdentifier(), false);
        return gr.saveAndFlush(cartridge);
    }

    public TapeCartridge updateCartridgeHeader(TapeCartridge cartridge, PluginTapeCartridge pluginCartridge) {
        return updateCartridgeHeader(cartridge, pluginCartridge, false);
    }

    /**
     * Takes the header the device read. With resetIdentity (after an erase) the uuids are taken as
     * read even when the device read none.
     */
    public TapeCartridge updateCartridgeHeader(TapeCartridge cartridge, PluginTapeCartridge pluginCartridge, boolean resetIdentity) {
        cartridge = gr.reattach(cartridge);
        // With nothing read, the cartridge is returned unchanged and unsaved, and Updated is not
        // touched.
        if (pluginCartridge == null || pluginCartridge.getIdentifier() == null) {
            return cartridge;
        }
        setHeader(cartridge, pluginCartridge.getIdentifier(), resetIdentity);
        return gr.saveAndFlush(cartridge.setUpdated(DatetimeUtils.getCurrentDatetime()));
    }

    /**
     * Before a scan the cartridge in the drive must be the one to scan: same uuid or, for a
     * cartridge without one, same barcode.
     */
    public TapeCartridge checkAndUpdateBeforeScanning(TapeDevice device, TapeCartridgeContainer container, TapeCartridge cartridge,
                                                      PluginTapeCartridge pluginCartridge) throws TapeCartridgeDiffIdentifierException {
        cartridge = gr.reattach(cartridge);
        // An empty drive fails the check with the cartridge and device names in the message.
        if (isEmptyDrive(pluginCartridge)) {
            throw new TapeCartridgeDiffIdentifierException(Lang.get("services.tape.cartridge.scan.not.in.drive", cartridge.getName(), device.getName()));
        }
        PluginTapeCartridgeIdentifier identifier = pluginCartridge.getIdentifier();
        // A stored uuid decides alone. With stored uuid A and no uuid read, the cartridges differ
        // even when the barcodes match. Without a stored uuid the barcodes are compared, and a
        // null stored barcode never matches.
        boolean same = cartridge.getUuid() != null
                ? cartridge.getUuid().equals(identifier.getUuid())
                : cartridge.getBarcode() != null && cartridge.getBarcode().equals(identifier.getBarcode());
        if (!same) {
            throw new TapeCartridgeDiffIdentifierException(Lang.get("services.tape.cartridge.scan.different", cartridge.getName(), device.getName()));
        }
        // After the check the header is refreshed without resetting identity.
        return updateCartridgeHeader(cartridge, pluginCartridge);
    }

    private static void setHeader(TapeCartridge cartridge, PluginTapeCartridgeIdentifier identifier, boolean resetIdentity) {
        // uuid and previous uuid are set together, so the stored pair always comes from the same
        // read.
        if (resetIdentity || identifier.getUuid() != null) {
            cartridge.setUuid(identifier.getUuid()).setPreviousUuid(identifier.getPreviousUuid());
        }
        // Barcode and label are only overwritten by non-null reads.
        if (identifier.getBarcode() != null) {
            cartridge.setBarcode(identifier.getBarcode());
        }
        if (identifier.getLabel() != null) {
            cartridge.setLabel(identifier.getLabel());
        }
        // A name is given once, from the label or else the barcode; an existing name is never
        // changed, and with both null it stays null.
        if (cartridge.getName() == null) {
            cartridge.setName(cartridge.getLabel() != null ? cartridge.getLabel() : cartridge.getBarcode());
        }
    }
}
