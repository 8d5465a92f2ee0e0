/*
 * Holds each tenant's objects in a two-level map that one lock guards. Every public method locks,
 * works on the current tenant's map and unlocks. The master tenant's enable hook queues a periodic
 * task that calls removeExpired. That method gathers expired entries across all tenants under the
 * lock, then handles each one. The lock is taken again only for the map change, and a callback
 * runs only when that change really removed the object.
 */
package com.company.product.services.util.ephemeral;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.util.ephemeral.model.EphemeralObject;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Keeps the objects in memory. The master tenant runs a sweep every ten seconds over all tenants;
 * callbacks of expired objects run as the account that stored the object, outside the lock.
 */
@Service
public class EphemeralDataServiceImpl implements EphemeralDataService, TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private RunAsService runAsService;

    /**
     * One lock covers all tenants, because the sweep walks every tenant's map while other threads
     * read and write their own.
     */
    private final Object LOCK = new Object();

    /**
     * Per tenant: source, then key.
     */
    private final TenantLocal<Map<String, Map<String, EphemeralObject>>> objects =
            new TenantLocal<Map<String, Map<String, EphemeralObject>>>() {
                @Override
                protected Map<String, Map<String, EphemeralObject>> initialValue() {
                    // A tenant's map starts empty the first time that tenant uses it.
                    return new HashMap<>();
                }
            };

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Only the master tenant queues the sweep, and the sweep covers every tenant, so other
        // tenants schedule nothing.
        if (request.isMasterTenant()) {
            String name = Lang.get("services.ephemeral.task.name");
            // Each enable builds a fresh UUID, and the task is queued under the localized name,
            // repeating every 10 seconds.
            Schedule schedule = Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.SECOND, 10, null)
                    .beSilent();
            taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(), schedule, (TaskClosure) factory -> removeExpired());
        }
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        // The tenant's objects are dropped whole, and no callback is told.
        synchronized (LOCK) {
            objects.remove(request.getTid());
        }
    }

    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) {
        synchronized (LOCK) {
            objects.remove(request.getTid());
        }
    }

    @Override
    public void store(String source, String key, Object object, int ttl, @N EphemeralCallback callback) {
        // The current account is captured now so the removal callback can later run as it. Expiry
        // is now plus ttl minutes: ttl 5 stored at 10:00 expires at 10:05.
        EphemeralObject eo = new EphemeralObject().setObject(object).setTtl(ttl).setCallback(callback)
                .setAccountInfo(BasicAccountInfo.create())
                .setExpires(DatetimeUtils.getCurrentDatetime().plusMinutes(ttl));
        synchronized (LOCK) {
            // The source map is created on first use. put overwrites an existing key, and the
            // replaced object's callback is never called.
            objects.get().computeIfAbsent(source, s -> new HashMap<>()).put(key, eo);
        }
    }

    @Override
    public <T> T get(String source, String key) {
        synchronized (LOCK) {
            EphemeralObject eo = find(source, key);
            return eo == null ? null : (T) eo.getObject();
        }
    }

    @Override
    public <T> T getAndProlong(String source, String key) {
        synchronized (LOCK) {
            EphemeralObject eo = find(source, key);
            if (eo == null) {
                return null;
            }
            // The new expiry counts from now, not from the old expiry: ttl 5 read at 10:03 now
            // expires at 10:08.
            eo.setExpires(DatetimeUtils.getCurrentDatetime().plusMinutes(eo.getTtl()));
            return (T) eo.getObject();
        }
    }

    @Override
    public <T> T reclaim(String source, String key) {
        synchronized (LOCK) {
            Map<String, EphemeralObject> bySource = objects.get().get(source);
            EphemeralObject eo = bySource == null ? null : bySource.remove(key);
            return eo == null ? null : (T) eo.getObject();
        }
    }

    @Override
    public <T> List<T> getAll(String source) {
        // The list is filled under the lock but returned after it, so later changes to the map do
        // not touch it. Its order follows the HashMap and is unspecified.
        List<T> result = new ArrayList<>();
        synchronized (LOCK) {
            Map<String, EphemeralObject> bySource = objects.get().get(source);
            if (bySource != null) {
                for (EphemeralObject eo : bySource.values()) {
                    result.add((T) eo.getObject());
                }
            }
        }
        return result;
    }

    @Override
    public void removeAll(String source) {
        synchronized (LOCK) {
            // A later store for this source creates a new empty map.
            objects.get().remove(source);
        }
    }

    /**
     * Callers must hold LOCK. objects.get() yields the current tenant's map.
     */
    private EphemeralObject find(String source, String key) {
        Map<String, EphemeralObject> bySource = objects.get().get(source);
        return bySource == null ? null : bySource.get(key);
    }

    /**
     * Removes the expired objects of every tenant; one whose callback asks for it gets another ttl.
     * Callbacks are asked and told outside the lock, since they may take locks of their own.
     */
    void removeExpired() {
        // One instant serves the whole sweep. An entry expiring exactly at now counts as expired,
        // since the test is "not after now".
        final DateTime now = DatetimeUtils.getCurrentDatetime();
        // holders.get(i) is the map that held expired.get(i), and the two lists stay parallel by
        // index.
        final List<Map<String, EphemeralObject>> holders = new ArrayList<>();
        final List<EphemeralObject> expired = new ArrayList<>();
        synchronized (LOCK) {
            // The closure reads objects.get() for each tenant that eachTenantNoException visits,
            // so one pass collects every tenant's expired entries.
            objects.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    for (Map<String, EphemeralObject> bySource : objects.get().values()) {
                        for (EphemeralObject eo : bySource.values()) {
                            if (!eo.getExpires().isAfter(now)) {
                                holders.add(bySource);
                                expired.add(eo);
                            }
                        }
                    }
                    return null;
                }
            });
        }

        for (int i = 0; i < expired.size(); i++) {
            EphemeralObject eo = expired.get(i);
            // shouldProlong runs with no lock held. It is asked only when a callback exists, so
            // objects without one are always removed.
            boolean prolong = eo.getCallback() != null && eo.getCallback().shouldProlong(eo.getObject());
            boolean wasRemoved = false;
            synchronized (LOCK) {
                if (prolong) {
                    // The renewed expiry counts from the sweep's now, not from when shouldProlong
                    // returned.
                    eo.setExpires(now.plusMinutes(eo.getTtl()));
                } else {
                    // Removal matches by identity, not by key. If the key was reclaimed or stored
                    // again since the scan, the newer object stays, wasRemoved is false and no
                    // callback runs.
                    wasRemoved = holders.get(i).values().removeIf(stored -> stored == eo);
                }
            }
            if (wasRemoved && eo.getCallback() != null) {
                // Runs only after this sweep itself removed the object, under the account captured
                // by store.
                runAsService.runAsNoException(() -> eo.getCallback().onAfterRemove(eo.getObject()), eo.getAccountInfo());
            }
        }
    }
}
