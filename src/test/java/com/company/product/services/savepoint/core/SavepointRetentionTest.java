/*
 * Tests SavepointService.determineSurvivors on small candidate maps keyed by creation time. Each
 * test builds a request with one retention setting and runs it on a service whose alerter is a
 * no-op proxy. It then compares the surviving creation times and, where relevant, which savepoints
 * each retention policy accounted for. The cases cover the newest-count limit, incremental chains,
 * user protection, tape copies, per-day buckets and an empty map.
 */
package com.company.product.services.savepoint.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.company.product.services.savepoint.core.call.DetermineSurvivorsRequest;
import com.company.product.services.savepoint.core.call.DetermineSurvivorsResponse;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.savepoint.util.RetentionPolicy;
import com.company.product.services.util.logging.Alerter;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules by which SavepointService.determineSurvivors keeps savepoints of a job's backups.
 */
public class SavepointRetentionTest {

    /**
     * Fixed instants one hour apart, so T1 is the oldest and T5 the newest, all on the same day.
     */
    private static final DateTime T1 = new DateTime(2020, 1, 1, 10, 0);
    private static final DateTime T2 = T1.plusHours(1);
    private static final DateTime T3 = T1.plusHours(2);
    private static final DateTime T4 = T1.plusHours(3);
    private static final DateTime T5 = T1.plusHours(4);

    private SavepointService service;

    @Before
    public void setUp() throws Exception {
        service = new SavepointService();
        // A proxy that answers null to every call. It is set into the private alerter field so the
        // service can report without any logging setup.
        Alerter quiet = (Alerter) Proxy.newProxyInstance(Alerter.class.getClassLoader(), new Class[]{Alerter.class},
                (proxy, method, args) -> null);
        Field alerter = SavepointService.class.getDeclaredField("alerter");
        alerter.setAccessible(true);
        alerter.set(service, quiet);
    }

    private static Savepoint sp(DateTime created, Savepoint.TYPE type) {
        // The uuid is taken from the creation time, so every savepoint in a test is distinct.
        return new Savepoint().setCreated(created).setType(type).setUuid(created.toString());
    }

    private static Map<DateTime, Savepoint> candidates(Savepoint... savepoints) {
        // Insertion order is kept, so tests can pass candidates out of time order and show that
        // the result does not depend on that order.
        Map<DateTime, Savepoint> map = new LinkedHashMap<>();
        for (Savepoint sp : savepoints) {
            map.put(sp.getCreated(), sp);
        }
        return map;
    }

    private DetermineSurvivorsResponse run(DetermineSurvivorsRequest request) throws Exception {
        return service.determineSurvivors(request);
    }

    @Test
    public void maxCountKeepsTheNewestFullSavepoints() throws Exception {
        // The candidates are given as T3, T1, T5, T2, T4; the two newest, T4 and T5, must survive
        // whatever the order.
        DetermineSurvivorsResponse response = run(new DetermineSurvivorsRequest()
                .setCandidates(candidates(sp(T3, Savepoint.TYPE.FULL), sp(T1, Savepoint.TYPE.FULL), sp(T5, Savepoint.TYPE.FULL),
                        sp(T2, Savepoint.TYPE.FULL), sp(T4, Savepoint.TYPE.FULL)))
                .setMaxSavepointCount(2));

        assertEquals(new HashSet<>(Arrays.asList(T4, T5)), new HashSet<>(response.getSurvivors()));
        // Under LastSavePoint only the single newest savepoint, T5, is recorded, not both of those
        // kept by the count.
        assertEquals(new HashSet<>(Arrays.asList(T5)), response.getUsedRetentionPolicies().get(RetentionPolicy.LastSavePoint));
    }

    @Test
    public void incrementalSurvivorsKeepTheirChainBackToTheFull() throws Exception {
        // With one slot the newest, T5, is kept. Because it is incremental, it also needs T4 and
        // the full T3 before it, while T1 and T2 belong to the older chain and go.
        DetermineSurvivorsResponse response = run(new DetermineSurvivorsRequest()
                .setCandidates(candidates(sp(T1, Savepoint.TYPE.FULL), sp(T2, Savepoint.TYPE.INCREMENTAL), sp(T3, Savepoint.TYPE.FULL),
                        sp(T4, Savepoint.TYPE.INCREMENTAL), sp(T5, Savepoint.TYPE.INCREMENTAL)))
                .setHasIncrementalSavepointType(true)
                .setMaxSavepointCount(1));

        assertEquals(new HashSet<>(Arrays.asList(T3, T4, T5)), new HashSet<>(response.getSurvivors()));
    }

    @Test
    public void userProtectedSavepointsSurviveAndDoNotTakeCountSlots() throws Exception {
        Savepoint forever = sp(T1, Savepoint.TYPE.FULL).setProtectedPolicy(Savepoint.PROTECTED_POLICY.KEEP_FOREVER);
        Savepoint until = sp(T2, Savepoint.TYPE.FULL).setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL)
                .setExpirationDate(T2.plusDays(1));
        DetermineSurvivorsResponse response = run(new DetermineSurvivorsRequest()
                .setCandidates(candidates(forever, until, sp(T3, Savepoint.TYPE.FULL), sp(T4, Savepoint.TYPE.FULL), sp(T5, Savepoint.TYPE.FULL)))
                .setMaxSavepointCount(2));

        // T1 and T2 survive by protection, and the two slots still go to the newest unprotected
        // savepoints, T4 and T5. Only T3 is lost.
        assertEquals(new HashSet<>(Arrays.asList(T1, T2, T4, T5)), new HashSet<>(response.getSurvivors()));
        assertEquals(new HashSet<>(Arrays.asList(T1, T2)), response.getUsedRetentionPolicies().get(RetentionPolicy.ProtectedSavePoint));
    }

    @Test
    public void tapeCopiesIgnoreUserProtection() throws Exception {
        Savepoint forever = sp(T1, Savepoint.TYPE.FULL).setProtectedPolicy(Savepoint.PROTECTED_POLICY.KEEP_FOREVER);
        DetermineSurvivorsResponse response = run(new DetermineSurvivorsRequest()
                .setCandidates(candidates(forever, sp(T2, Savepoint.TYPE.FULL), sp(T3, Savepoint.TYPE.FULL)))
                .setBackupToTape(true)
                .setMaxSavepointCount(1));

        // On tape, the KEEP_FOREVER mark on T1 is ignored. Only the newest, T3, survives, and it
        // is also the one listed as never expiring.
        assertEquals(new HashSet<>(Arrays.asList(T3)), new HashSet<>(response.getSurvivors()));
        assertEquals(new HashSet<>(Arrays.asList(T3)), response.getNeverExpiredList());
    }

    @Test
    public void dayBucketsKeepTheLatestSavepointOfEachDay() throws Exception {
        // These times are built from the real clock. todayEarly and todayLate are 1 ms and 2 ms
        // after midnight, and the yesterday pair fall at 21:00 and 22:00 of the previous day.
        // older is three days back, outside a two-day window.
        DateTime today = DateTime.now().withTimeAtStartOfDay();
        DateTime todayEarly = today.plusMillis(1);
        DateTime todayLate = today.plusMillis(2);
        DateTime yesterdayEarly = today.minusHours(3);
        DateTime yesterdayLate = today.minusHours(2);
        DateTime older = today.minusDays(3);
        DetermineSurvivorsResponse response = run(new DetermineSurvivorsRequest()
                .setCandidates(candidates(sp(older, Savepoint.TYPE.FULL), sp(yesterdayEarly, Savepoint.TYPE.FULL), sp(yesterdayLate, Savepoint.TYPE.FULL),
                        sp(todayEarly, Savepoint.TYPE.FULL), sp(todayLate, Savepoint.TYPE.FULL)))
                .setKeepDayCount(2));

        // One savepoint per day is kept, the latest: todayLate for today and yesterdayLate for
        // yesterday.
        assertEquals(new HashSet<>(Arrays.asList(todayLate, yesterdayLate)), new HashSet<>(response.getSurvivors()));
    }

    @Test
    public void noCandidatesGiveNoSurvivors() throws Exception {
        DetermineSurvivorsResponse response = run(new DetermineSurvivorsRequest()
                .setCandidates(new LinkedHashMap<>())
                .setMaxSavepointCount(3));

        // An empty candidate map yields an empty survivor list rather than an error, even with a
        // count limit set.
        assertTrue(response.getSurvivors().isEmpty());
    }
}
