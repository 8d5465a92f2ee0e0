/*
 * Tests the private getSavepointsToRemove of KillExpiredSavepointsOperation through reflection,
 * with a real SavepointService and a no-op alerter set into its fields. Each case passes three
 * things: a map of savepoints keyed by creation time, a flag allowing removal of the latest
 * savepoint, and a fixed current time. It then compares the creation times of the savepoints the
 * method returns for removal.
 */
package com.company.product.services.savepoint.core.operations;

import static org.junit.Assert.assertEquals;

import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.util.logging.Alerter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;

/**
 * Which savepoints of a backup object the expired-savepoint removal keeps.
 */
public class KillExpiredSavepointsOperationTest {

    /**
     * The current time is passed to the method rather than read from the clock, so protection and
     * lock expiries are judged against this fixed instant. T1 to T4 lie five to two days before
     * it.
     */
    private static final DateTime NOW = new DateTime(2020, 6, 1, 12, 0);
    private static final DateTime T1 = NOW.minusDays(5);
    private static final DateTime T2 = NOW.minusDays(4);
    private static final DateTime T3 = NOW.minusDays(3);
    private static final DateTime T4 = NOW.minusDays(2);

    private KillExpiredSavepointsOperation operation;

    @Before
    public void setUp() throws Exception {
        operation = new KillExpiredSavepointsOperation();
        inject("alerter", Proxy.newProxyInstance(Alerter.class.getClassLoader(), new Class[]{Alerter.class}, (proxy, method, args) -> null));
        inject("savepointService", new SavepointService());
    }

    private void inject(String name, Object value) throws Exception {
        Field field = KillExpiredSavepointsOperation.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(operation, value);
    }

    private static Savepoint sp(DateTime created, Savepoint.TYPE type) {
        return new Savepoint().setCreated(created).setType(type).setUuid(created.toString());
    }

    /**
     * The map is a HashMap, so the method must work out time order itself. The flag is the
     * method's second argument and allows the newest savepoint to be removed.
     */
    private Set<DateTime> removed(boolean canRemoveBoUsedByJob, Savepoint... savepoints) throws Exception {
        Map<DateTime, Savepoint> spMap = new HashMap<>();
        for (Savepoint sp : savepoints) {
            spMap.put(sp.getCreated(), sp);
        }
        Method method = KillExpiredSavepointsOperation.class.getDeclaredMethod("getSavepointsToRemove", Map.class, boolean.class, DateTime.class);
        method.setAccessible(true);
        List<Savepoint> result = (List<Savepoint>) method.invoke(operation, spMap, canRemoveBoUsedByJob, NOW);
        return result.stream().map(Savepoint::getCreated).collect(Collectors.toSet());
    }

    private static Set<DateTime> set(DateTime... dates) {
        return new HashSet<>(Arrays.asList(dates));
    }

    @Test
    public void protectedSavepointsAndTheLatestOfAJobSurvive() throws Exception {
        Savepoint protectedSp = sp(T2, Savepoint.TYPE.FULL).setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL)
                .setExpirationDate(NOW.plusDays(1));
        // T2 is protected past NOW, and T4 is kept as the latest because the flag is false, so
        // only T1 and T3 are removed.
        assertEquals(set(T1, T3), removed(false, sp(T1, Savepoint.TYPE.FULL), protectedSp, sp(T3, Savepoint.TYPE.FULL), sp(T4, Savepoint.TYPE.FULL)));
    }

    @Test
    public void theLatestIsRemovedWhenNoJobUsesTheBackup() throws Exception {
        // With the flag set, the latest savepoint, T2, is removed along with T1.
        assertEquals(set(T1, T2), removed(true, sp(T1, Savepoint.TYPE.FULL), sp(T2, Savepoint.TYPE.FULL)));
    }

    @Test
    public void aProtectionThatHasRunOutNoLongerKeeps() throws Exception {
        Savepoint expired = sp(T1, Savepoint.TYPE.FULL).setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL)
                .setExpirationDate(NOW.minusDays(1));
        // The protection on T1 ended a day before NOW, so T1 is removed; T2 stays as the latest.
        assertEquals(set(T1), removed(false, expired, sp(T2, Savepoint.TYPE.FULL)));
    }

    @Test
    public void immutableSavepointsSurviveUntilTheLockRunsOut() throws Exception {
        Savepoint locked = sp(T1, Savepoint.TYPE.FULL).setImmutableExpired(NOW.plusHours(1));
        Savepoint unlocked = sp(T2, Savepoint.TYPE.FULL).setImmutableExpired(NOW.minusHours(1));
        // The lock on T1 runs an hour past NOW, so T1 stays even though the flag is set. The lock
        // on T2 ended an hour ago, so T2 is removed.
        assertEquals(set(T2), removed(true, locked, unlocked));
    }

    @Test
    public void keptIncrementalsKeepTheirChainBackToTheFull() throws Exception {
        Savepoint protectedInc = sp(T3, Savepoint.TYPE.INCREMENTAL).setProtectedPolicy(Savepoint.PROTECTED_POLICY.KEEP_FOREVER);
        // The kept incremental T3 also keeps the nearest full before it, T2. T1 is removed, and so
        // is T4, the latest, because the flag is set.
        assertEquals(set(T1, T4), removed(true, sp(T1, Savepoint.TYPE.FULL), sp(T2, Savepoint.TYPE.FULL), protectedInc, sp(T4, Savepoint.TYPE.FULL)));
    }
}
