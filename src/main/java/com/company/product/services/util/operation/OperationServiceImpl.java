/*
 * Keeps an in-memory registry of long-running operations, held per tenant in a TenantLocal holder
 * as a map from operation uuid to metadata. registerUnique also records a vid, with its target
 * type and id, and refuses a second operation for the same vid. All map access locks on the single
 * TenantLocal object, so it is serialized across tenants, not only within one. stopAll calls
 * stop() on matching operations every 500 ms until their entries are gone from the map or the pass
 * limit is hit. Each operation is given a reference to this service when it is saved.
 */
package com.company.product.services.util.operation;

import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.call.StopAllResponse;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.operation.model.OperationHolder;
import com.company.product.services.util.operation.model.OperationMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class OperationServiceImpl implements OperationService {
    @Autowired @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * The holder is created lazily the first time a tenant reads it, so every tenant starts with
     * an empty map.
     */
    private final TenantLocal<OperationHolder> operations = new TenantLocal<OperationHolder>() {
        @Override
        protected OperationHolder initialValue() {
            return new OperationHolder();
        }
    };


    // ---------------------------------------------------
    // Implementation of the INTERFACE
    // ---------------------------------------------------

    @PreDestroy
    private void destroyMe() {
        // Stopping runs on a separate thread so bean destruction does not wait; stopForAllTenants
        // with 60000 ms allows up to 121 passes of 500 ms.
        Thread thread = new Thread(() -> {
            alerter.l7info("services.operation.shutdown.start");
            stopForAllTenants(60_000);
            alerter.l7info("services.operation.shutdown.done");
        });
        thread.setName(Lang.get("services.operation.shutdown.thread.name"));
        thread.start();
    }

    @Override
    public void register(Operation operation) throws DuplicateOperationException {
        // The lock is the one shared TenantLocal instance, so registrations of different tenants
        // also wait on each other.
        synchronized (operations) {
            Map<String, OperationMetadata> uuidToOperation = operations.get().getUuidToOperation();
            // A plain registration stores no vid, so it never conflicts in registerUnique; saving
            // under a uuid that is already present replaces the earlier entry.
            saveOperation(null, operation, uuidToOperation);
        }
        // Logging happens after the lock is released, so the alerter call does not hold up other
        // tenants.
        alerter.l7info("services.operation.register", operation.getName());
    }

    @Override
    public void registerUnique(String vid, Operation operation) throws DuplicateOperationException {
        synchronized (operations) {
            Map<String, OperationMetadata> uuidToOperation = operations.get().getUuidToOperation();
            // The lookup and the save share one lock, so two concurrent registerUnique calls for
            // the same vid cannot both pass the check.
            OperationMetadata metadata = findOperationByVid(vid, uuidToOperation);
            if (metadata != null) {
                throw new DuplicateOperationException(Lang.get("services.operation.duplicate"));
            }
            saveOperation(vid, operation, uuidToOperation);
        }
        alerter.l7info("services.operation.register.unique", operation.getName());
    }

    @Override
    public Operation get(String uuid) {
        synchronized (operations) {
            Map<String, OperationMetadata> uuidToOperation = operations.get().getUuidToOperation();
            OperationMetadata metadata = uuidToOperation.get(uuid);
            // An unknown uuid gives null rather than an exception.
            return metadata == null ? null : metadata.getOperation();
        }
    }

    @Override
    public Operation getUnique(String vid) {
        synchronized (operations) {
            Map<String, OperationMetadata> uuidToOperation = operations.get().getUuidToOperation();
            // vid must not be null: findOperationByVid calls equals on it as soon as any entry has
            // a vid.
            OperationMetadata metadata = findOperationByVid(vid, uuidToOperation);
            return metadata == null ? null : metadata.getOperation();
        }
    }

    @Override
    public StopAllResponse stopAll(int timeoutMillis) throws InterruptedException {
        // The explicit array cast passes a null array instead of an array holding one null
        // element, which doStopAll reads as no filter.
        return doStopAll(timeoutMillis, (HasTypeId[]) null);
    }

    @Override
    public StopAllResponse stopAll(int timeoutMillis, HasTypeId... targetTypes) throws InterruptedException {
        return doStopAll(timeoutMillis, targetTypes);
    }

    /**
     * @param targetTypes if <code>null</code>, all operations for current tenant are stopped. Otherwise, only
     *                    operations with {@link OperationMetadata#getTargetType()} being contained in
     *                    <code>targetTypes</code> are stopped.
     */
    private StopAllResponse doStopAll(int timeoutMillis, @N HasTypeId... targetTypes) throws InterruptedException {
        int counter = 0;
        // Sets the pass limit. For example, 2000 ms gives 4, so the loop breaks on the fifth pass,
        // after about 2.5 s of sleeping. Any value from -499 to 499 gives 0, which means one pass.
        // Values of -500 or below give a negative limit that the counter never equals, so the loop
        // runs until no matching entry is left.
        int maxCounterValue = timeoutMillis / 500;
        boolean aliveLeft = true;
        List<String> aliveNames = Collections.emptyList();

        Set<HasTypeId> filter = null;
        if (targetTypes != null) {
            filter = new HashSet<>();
            Collections.addAll(filter, targetTypes);
        }

        do {
            // aliveLeft is reset on every pass and set again by any matching entry still in the
            // map, so stop() is sent again on each pass until the entry is removed.
            aliveLeft = false;

            synchronized (operations) {
                Map<String, OperationMetadata> uuidToOperation = operations.get().getUuidToOperation();
                for (OperationMetadata operationMetadata : uuidToOperation.values()) {
                    if (filter != null && !filter.contains(operationMetadata.getTargetType())) {
                        continue;
                    }

                    aliveLeft = true;
                    operationMetadata.getOperation().stop();
                }
            }

            if (aliveLeft) {
                // The sleep happens outside the lock, so operations can unregister while this
                // thread waits.
                Thread.sleep(500);
            }

            // On the last pass the names of the matching operations still registered are collected
            // and aliveLeft stays true, so the response reports failure.
            if (counter++ == maxCounterValue) {
                aliveNames = collectExistingOperationsInfo(filter);
                break;
            }
        } while (aliveLeft);

        // Success is reported only when a pass found no matching entry; aliveNames stays empty
        // unless the pass limit was reached.
        return new StopAllResponse(!aliveLeft, aliveNames);
    }

    private void stopForAllTenants(int timeoutMillis) {
        try {
            int counter = 0;
            int maxCounterValue = timeoutMillis / 500;
            // A one-element array lets the anonymous closure set the flag, since it cannot assign
            // a captured local variable.
            boolean[] aliveLeft = new boolean[]{ true };

            do {
                // The loop returns as soon as the previous pass found no operations in any tenant.
                if (!aliveLeft[0]) {
                    return;
                }
                aliveLeft[0] = false;

                synchronized (operations) {
                    // eachTenantNoException invokes the closure, which reads the holder through
                    // operations.get(); any entry it finds marks the pass as alive and is told to
                    // stop.
                    operations.eachTenantNoException(new RunAsClosure() {
                        @Override public <T> T execute() {
                            Map<String, OperationMetadata> uuidToOperation = operations.get().getUuidToOperation();
                            for (OperationMetadata operationMetadata : uuidToOperation.values()) {
                                aliveLeft[0] = true;
                                operationMetadata.getOperation().stop();
                            }
                            return null;
                        }
                    });
                }

                if (aliveLeft[0]) {
                    Thread.sleep(500);
                }
            } while (counter++ != maxCounterValue);
        } catch (InterruptedException e) {
            // An interrupt ends the shutdown stop early and is only logged.
            alerter.error(e);
        }
    }

    /**
     * Uses the same filter rule as doStopAll, with null meaning all of the current tenant's
     * operations, and builds one localized line per operation from its class simple name and its
     * name.
     */
    private List<String> collectExistingOperationsInfo(@N Set<HasTypeId> filter) {
        List<String> targetList = new ArrayList<>();
        synchronized (operations) {
            Map<String, OperationMetadata> uuidToOperation = operations.get().getUuidToOperation();
            for (OperationMetadata operationMetadata : uuidToOperation.values()) {
                if (filter != null && !filter.contains(operationMetadata.getTargetType())) {
                    continue;
                }

                Operation operation = operationMetadata.getOperation();
                targetList.add(Lang.get("services.operation.log.line", operation.getClass().getSimpleName(), operation.getName()));
            }
        }
        return targetList;
    }

    @Override
    public boolean unregister(Operation operation) {
        // A null argument or an unknown uuid returns false without touching the map.
        return operation != null && removeByUuid(operation.getUuid());
    }

    @Override
    public boolean unregister(String uuid) {
        return uuid != null && removeByUuid(uuid);
    }

    // ---------------------------------------------------
    // Supporting methods
    // ---------------------------------------------------

    private boolean removeByUuid(String uuid) {
        OperationMetadata metadata = null;
        // Only the removal holds the lock; the log line is written after it is released, and only
        // when something was actually removed.
        synchronized (operations) {
            Map<String, OperationMetadata> uuidToOperation = operations.get().getUuidToOperation();
            metadata = uuidToOperation.remove(uuid);
        }
        if (metadata != null) {
            alerter.l7info("services.operation.unregister", metadata.getOperation().getName());
        }
        return metadata != null;
    }

    /**
     * This is a linear scan that returns the first match in map order; only registerUnique stores
     * vids, so each tenant holds at most one entry per vid.
     */
    private OperationMetadata findOperationByVid(String vid, Map<String, OperationMetadata> uuidToOperation) {
        OperationMetadata metadata = null;
        for (OperationMetadata operationMetadata : uuidToOperation.values()) {
            if (operationMetadata.getVid() != null && vid.equals(operationMetadata.getVid())) {
                metadata = operationMetadata;
                break;
            }
        }
        return metadata;
    }

    private void saveOperation(@N String vid, Operation operation, Map<String, OperationMetadata> uuidToOperation) {
        // The operation gets its back-reference to this service before it becomes visible in the
        // map.
        operation.setOperationService(this);

        // Save info about operation
        OperationMetadata operationMetadata;
        if (vid != null) {
            // The vid is split into a type name and an id; the resolved type becomes the target
            // type that the stopAll filters compare against.
            Pair<String, Long> vidInfo = InventoryTypeService.fromVid(vid);
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(vidInfo.getOne());
            operationMetadata = new OperationMetadata(operation, vid, typeInfo.getType(), vidInfo.getTwo());
        } else {
            operationMetadata = new OperationMetadata(operation, null, null, null);
        }

        uuidToOperation.put(operation.getUuid(), operationMetadata);
    }

}
