/*
 * Tests the choice of new cartridges, the erase check and the lookup of a split savepoint's first
 * cartridge, with no container. Entities are built with chained setters, dates are set relative to
 * the fixed instant RUN, and the static counter nextId gives each entity a distinct id. Service
 * dependencies are private fields set by reflection: a GenericResolver stub that answers every
 * lookup from one in-memory BackupObject, a JobService stub that reports an optional job as
 * targeting it, and an Alerter proxy. savepoint() and object() link parents and children both ways
 * before any service sees them.
 */
package com.company.product.services.tape.cartridge.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.backup.core.response.CheckEraseCartridgeResponse;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.util.logging.Alerter;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.Test;

/**
 * The choice of the cartridge a tape job starts a new tape with, whether it may erase the cartridge
 * it writes to, and the cartridges a split savepoint lies on.
 */
public class TapeCartridgeServiceTest {

    /**
     * Free marks, expiry and protection dates are set relative to this instant, so results never
     * depend on the clock.
     */
    private static final DateTime RUN = new DateTime(2024, 5, 1, 12, 0);

    /**
     * Static and never reset, so ids keep rising across tests; assertions compare ids read back
     * from the entities, never fixed numbers.
     */
    private static long nextId = 1;

    private static TapeCartridge cartridge(TapeCartridge.TAPE_CARTRIDGE_CONTENTS contents, TapeCartridge.TAPE_CARTRIDGE_STATE state) {
        // Each cartridge gets a fresh id and a TapeDrive as device, since a cartridge with no
        // device is never taken.
        return new TapeCartridge().setId(nextId++).setDevice(new TapeDrive()).setContents(contents).setState(state);
    }

    private static List<Long> select(boolean autoErase, TapeCartridge... candidates) {
        // Keeps the order selectNewEmptyCartridges returns, so assertions check order as well as
        // membership.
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

        // Expected order: blank (EMPTY contents), then initialized (BACKUP_EMPTY state), then free
        // (marked free a day before RUN); withBackups still holds backups and notScanned has
        // UNKNOWN contents, so neither is taken even with auto-erase on.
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

        // With auto-erase, cartridges overwritable before RUN come oldest first, 30 days before
        // ahead of 1 day before, whether BACKUP or BACKUP_FULL; one overwritable a day after RUN
        // is left out, and without auto-erase none is taken.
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

        // Each rejected candidate is EMPTY like usable and differs from it in one property only,
        // so each of those properties alone excludes a cartridge.
        assertEquals(Arrays.asList(usable.getId()), select(true, offline, readOnly, protectedOne, cleaning, failed, notInDevice, usable));
    }

    @Test
    public void aCartridgeHoldingTheOnlyFullOfATargetedObjectIsNotErasedWhenTheFullIsInTwoPartsThere() throws Exception {
        TapeCartridge cartridge = new TapeCartridge().setId(nextId++).setUuid("c");
        // Both parts of the object's only full lie on this one cartridge and it expired a day
        // before RUN; since the stub job targets the object, erasing is refused and that job is
        // reported as blocking.
        Savepoint full = savepoint(RUN.minusDays(10), part(cartridge, false), part(cartridge, true)).setExpirationDate(RUN.minusDays(1));
        BackupObject object = object(full);
        Job job = new Job().setId(nextId++).setName("Tape job");

        CheckEraseCartridgeResponse response = tapeBackupService(resolver(object), job).canEraseCartridge(cartridge, RUN);

        assertFalse(response.isCanErase());
        assertEquals(Collections.singletonList(job), response.getBlockingJobs());
    }

    @Test
    public void findingTheFirstCartridgeOfASplitSavepointLeavesTheSavepointWhole() throws Exception {
        TapeCartridge first = new TapeCartridge().setId(nextId++).setUuid("c1");
        // second names c1 as its previous cartridge, chaining the two parts of the savepoint in
        // order.
        TapeCartridge second = new TapeCartridge().setId(nextId++).setUuid("c2").setPreviousUuid("c1");
        Savepoint savepoint = savepoint(RUN, part(first, false), part(second, true));
        GenericResolver gr = resolver(object(savepoint));
        TapeBackupService tapeBackupService = tapeBackupService(gr, null);
        TapeCartridgeService service = new TapeCartridgeService();
        inject(service, "gr", gr);
        inject(service, "tapeBackupService", tapeBackupService);

        // Besides finding the first cartridge, the lookup must leave both parts in the savepoint's
        // list, so isFullySavepoint still holds afterwards.
        assertEquals(first, service.getFirstCartridgeBySavepoint(savepoint));
        assertEquals(2, savepoint.getTapeBackups().size());
        assertTrue(tapeBackupService.isFullySavepoint(savepoint));
    }

    private static TapeBackup part(TapeCartridge cartridge, boolean last) {
        return new TapeBackup().setTapeCartridge(cartridge).setLast(last);
    }

    private static Savepoint savepoint(DateTime created, TapeBackup... parts) {
        // Parts are copied into a new ArrayList, so the savepoint holds a mutable list of its own;
        // each part then points back to the savepoint.
        Savepoint savepoint = new Savepoint().setId(nextId++).setType(Savepoint.TYPE.FULL).setCreated(created)
                .setTapeBackups(new ArrayList<>(Arrays.asList(parts)));
        for (TapeBackup part : parts) {
            part.setSavepoint(savepoint);
        }
        return savepoint;
    }

    private static BackupObject object(Savepoint... savepoints) {
        // The id is set before the loop, because each savepoint stores it as its backup object id.
        BackupObject object = new BackupObject().setSavepoints(Arrays.asList(savepoints));
        object.setId(nextId++);
        for (Savepoint savepoint : savepoints) {
            savepoint.setBackupObjectSavepointId(object.getId());
        }
        return object;
    }

    /**
     * A resolver over the one backup object's entities, all of them attached.
     */
    private static GenericResolver resolver(BackupObject object) {
        return new GenericResolver() {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends S, S> T reattach(S entity) {
                // Returns the same instance, so services work on exactly the objects the test
                // holds and checks afterwards.
                return (T) entity;
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> List<T> getMultipleByAttribute(Class<T> clazz, Restriction restriction, Object... attributeNameValuePairs) {
                // Uses only the value of the first name-value pair and ignores the name and the
                // class; the value is one cartridge or an array of them, and the answer is every
                // part of every savepoint lying on one of them.
                Object value = attributeNameValuePairs[1];
                List<Object> cartridges = value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
                return (List<T>) object.getSavepoints().stream().flatMap(savepoint -> savepoint.getTapeBackups().stream())
                        .filter(part -> cartridges.contains(part.getTapeCartridge())).collect(Collectors.toList());
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> T get(Class<T> clazz, Serializable id) {
                // Any single lookup returns the backup object whatever the class or id, and the
                // list lookup below returns it alone.
                return (T) object;
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> List<T> get(Class<T> clazz, Collection<Long> ids) {
                return (List<T>) Collections.singletonList(object);
            }
        };
    }

    /**
     * The job, when given, targets every backup object.
     */
    private static TapeBackupService tapeBackupService(GenericResolver gr, Job targetingJob) throws Exception {
        JobService jobService = new JobService() {
            @Override
            public GetDependentJobsResponse getDependentJobs(GetDependentJobsRequest request) {
                // Only requests filtering on TARGETS get the job, and only when one was given;
                // every answer is a fresh mutable list.
                boolean targets = targetingJob != null && request.getFilter() == Job.FILTER_TYPE.TARGETS;
                return new GetDependentJobsResponse(null, targets ? new ArrayList<>(Collections.singletonList(targetingJob)) : new ArrayList<>());
            }
        };
        TapeBackupService service = new TapeBackupService();
        inject(service, "gr", gr);
        inject(service, "jobService", jobService);
        // The proxy implements Alerter and returns null from every method.
        inject(service, "alerter", Proxy.newProxyInstance(Alerter.class.getClassLoader(), new Class[]{Alerter.class}, (proxy, method, args) -> null));
        return service;
    }

    private static void inject(Object target, String name, Object value) throws Exception {
        // getDeclaredField looks only at the target's own class, so the field must be declared
        // there rather than inherited; setAccessible lets private fields be written.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void cleaningCartridgesAreKnownByTheirBarcode() {
        // The first two barcodes must be recognized as cleaning and the third not; null must give
        // false rather than throw.
        assertTrue(TapeCartridgeService.isCleaningBarcode("CLNU01L1"));
        assertTrue(TapeCartridgeService.isCleaningBarcode("000123CU"));
        assertFalse(TapeCartridgeService.isCleaningBarcode("000123L6"));
        assertFalse(TapeCartridgeService.isCleaningBarcode(null));
    }
}
