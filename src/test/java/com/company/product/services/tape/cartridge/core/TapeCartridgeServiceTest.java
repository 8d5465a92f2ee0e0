package com.company.product.services.tape.cartridge.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.Test;

/**
 * The choice of the cartridge a tape job starts a new tape with.
 */
public class TapeCartridgeServiceTest {

    private static final DateTime RUN = new DateTime(2024, 5, 1, 12, 0);

    private static long nextId = 1;

    private static TapeCartridge cartridge(TapeCartridge.TAPE_CARTRIDGE_CONTENTS contents, TapeCartridge.TAPE_CARTRIDGE_STATE state) {
        return new TapeCartridge().setId(nextId++).setDevice(new TapeDrive()).setContents(contents).setState(state);
    }

    private static List<Long> select(boolean autoErase, TapeCartridge... candidates) {
        return TapeCartridgeService.selectNewEmptyCartridges(Arrays.asList(candidates), RUN, autoErase).stream()
                .map(TapeCartridge::getId).collect(Collectors.toList());
    }

    @Test
    public void blankCartridgesComeFirstThenInitializedOnesThenThoseMarkedAsFree() {
        TapeCartridge free = cartridge(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.BACKUP, TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP)
                .setMarkedAsFreeDate(RUN.minusDays(1));
        TapeCartridge initialized = cartridge(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.BACKUP, TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_EMPTY);
        TapeCartridge blank = cartridge(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.EMPTY, null);
        TapeCartridge withBackups = cartridge(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.BACKUP, TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP);
        TapeCartridge notScanned = cartridge(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.UNKNOWN, null);

        assertEquals(Arrays.asList(blank.getId(), initialized.getId(), free.getId()),
                select(true, free, initialized, blank, withBackups, notScanned));
    }

    @Test
    public void expiredCartridgesAreTakenOnlyWhenExpiredOnesAreErasedLongestExpiredFirst() {
        TapeCartridge expiredLately = cartridge(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.BACKUP, TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_FULL)
                .setOverwritableAfter(RUN.minusDays(1));
        TapeCartridge expiredLongAgo = cartridge(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.BACKUP, TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP)
                .setOverwritableAfter(RUN.minusDays(30));
        TapeCartridge expiresAfterRun = cartridge(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.BACKUP, TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP)
                .setOverwritableAfter(RUN.plusDays(1));

        assertEquals(Arrays.asList(expiredLongAgo.getId(), expiredLately.getId()), select(true, expiredLately, expiresAfterRun, expiredLongAgo));
        assertTrue(select(false, expiredLately, expiresAfterRun, expiredLongAgo).isEmpty());
    }

    @Test
    public void cartridgesThatCanNotBeWrittenAreNeverTaken() {
        TapeCartridge offline = cartridge(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.EMPTY, null).setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE);
        TapeCartridge readOnly = cartridge(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.EMPTY, null).setReadOnly(true);
        TapeCartridge protectedOne = cartridge(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.EMPTY, null).setProtectedDate(RUN.minusDays(2));
        TapeCartridge cleaning = cartridge(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.EMPTY, null).setType(TapeCartridge.TAPE_CARTRIDGE_TYPE.CLEANING);
        TapeCartridge failed = cartridge(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.EMPTY, null).setStateInfo(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.ERROR);
        TapeCartridge notInDevice = cartridge(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.EMPTY, null).setDevice(null);
        TapeCartridge usable = cartridge(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.EMPTY, null);

        assertEquals(Arrays.asList(usable.getId()), select(true, offline, readOnly, protectedOne, cleaning, failed, notInDevice, usable));
    }

    @Test
    public void cleaningCartridgesAreKnownByTheirBarcode() {
        assertTrue(TapeCartridgeService.isCleaningBarcode("CLNU01L1"));
        assertTrue(TapeCartridgeService.isCleaningBarcode("000123CU"));
        assertFalse(TapeCartridgeService.isCleaningBarcode("000123L6"));
        assertFalse(TapeCartridgeService.isCleaningBarcode(null));
    }
}
