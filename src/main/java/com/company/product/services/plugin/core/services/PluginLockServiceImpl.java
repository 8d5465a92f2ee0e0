/*
 * Lets plugins take and release exclusive locks on item UUIDs through the shared LockService. Each
 * item UUID gets the PLUGIN_LOCK_ prefix to form a lock name, and every lock and unlock runs
 * through RunAsService under the account given at construction. lock hands back a LockHolder,
 * holding the granted lock UUIDs and the original item UUIDs, only when every requested lock was
 * granted. unlock takes that holder and releases by lock UUID, so a caller must keep the holder
 * from lock to unlock.
 */
package com.company.product.services.plugin.core.services;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.lock.UnlockRequest;
import com.company.product.api.plugin.factory.services.lock.call.LockHolder;
import com.company.product.api.plugin.factory.services.lock.call.LockRequest;
import com.company.product.api.plugin.factory.services.lock.call.LockResponse;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockRetryPolicy;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class PluginLockServiceImpl implements PluginLockService {

    /**
     * Prepended to each item UUID to form the lock name; for example item "abc" becomes
     * "PLUGIN_LOCK_abc".
     */
    private final static String PLUGIN_PREFIX = "PLUGIN_LOCK_";
    private final AccountInfo accountInfo; // leave to null if no runAs and to enforce runAs provide the info
    private final LockService lockService;
    private final RunAsService runAsService;
    private Alerter alerter;
    private final LockOwner lockOwner;
    private final LockingConstants.LOCK_REASON lockReason;
    private final LockRetryPolicy lockRetryPolicy;

    public PluginLockServiceImpl(Alerter alerter, RunAsService runAsService, LockService lockService, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason, AccountInfo accountInfo) {
        this.alerter = alerter;
        this.lockOwner = lockOwner;
        this.lockReason = lockReason;
        this.runAsService = runAsService;
        this.accountInfo = accountInfo;
        this.lockService = lockService;
        // All-zero retry policy passed only on the multi-item path. The single-item lock call does
        // not take it.
        lockRetryPolicy = new LockRetryPolicy(0, 0, null);
    }

    @Override
    public LockResponse lock(LockRequest request) {
        // A null items array throws NullPointerException here. An empty one is rejected just
        // below, before any locking.
        String[] itemUuidList = request.getItems();
        if (itemUuidList.length == 0) {
            throw new IllegalArgumentException("0 items to lock were supplied");
        }

        // A one-element array lets the lambda hand its result out, since a local captured by a
        // lambda must be effectively final.
        LockResponse[] result = new LockResponse[1];
        runAsService.runAsNoException(() -> {
            LockContainer lockContainer;

            // A single item uses the single-request lock call, and its result is wrapped in a
            // LockContainer so the grant check below treats both paths alike.
            if (itemUuidList.length == 1) {
                alerter.l7info("services.plugin.about.to.lock", itemUuidList[0]);
                LockResult lockResult = lockService.lock(createLockRequest(itemUuidList[0]));
                lockContainer = new LockContainer(Collections.singletonList(lockResult), null);
            } else {
                List<com.company.product.services.util.lock.model.LockRequest> serviceRequests = new ArrayList<>(itemUuidList.length);
                for (String itemId : itemUuidList) {
                    serviceRequests.add(createLockRequest(itemId));
                }
                // join without a separator runs the UUIDs together; for example ["a","b"] logs as
                // "ab".
                alerter.l7info("services.plugin.about.to.lock", StringUtils.join(itemUuidList));
                lockContainer = lockService.lock(serviceRequests, lockRetryPolicy);
            }

            // All or nothing: if any lock was not granted, the caller gets an empty LockResponse
            // and no holder with lock UUIDs.
            if (lockContainer.areAllGranted()) {
                result[0] = new LockResponse(new LockHolderImpl(collectLockUuidList(lockContainer), itemUuidList));
            } else {
                result[0] = new LockResponse();
            }

        }, accountInfo);
        // If the lambda never stored a response, an empty LockResponse is returned instead of
        // null.
        return result[0] == null ? new LockResponse() : result[0];
    }

    @Override
    public void unlock(UnlockRequest request) {
        LockHolder lockHolder = request.getLockHolder();
        List<String> lockUuidList = lockHolder.getLockUuidList();
        // Checked before run-as, so a null or empty list fails at once with
        // IllegalArgumentException. A null holder would already have thrown NullPointerException
        // on the line above.
        if (lockUuidList == null || lockUuidList.isEmpty()) {
            throw new IllegalArgumentException("0 locks to unlock were supplied");
        }

        runAsService.runAsNoException(() -> {
            // The item UUIDs are used only for the log line. Unlocking goes by the lock UUIDs
            // alone.
            alerter.l7info("services.plugin.about.to.unlock", StringUtils.join(lockHolder.getItemUuidList()));
            lockService.unlockByUuid(lockUuidList);
        }, accountInfo);
    }

    private List<String> collectLockUuidList(LockContainer lockContainer) {
        // Maps each LockResult to its UUID in getLocks order, into a list sized to the lock count.
        return lockContainer.getLocks().stream().map(LockResult::getUuid).collect(Collectors.toCollection(() -> new ArrayList<>(lockContainer.getLocks().size())));
    }

    private com.company.product.services.util.lock.model.LockRequest createLockRequest(String itemUuid) {
       // Exclusive lock named PLUGIN_PREFIX plus the item UUID, using this service's owner and
       // reason, with both integer arguments zero and the flag false.
       return  com.company.product.services.util.lock.model.LockRequest.exclusive(PLUGIN_PREFIX + itemUuid, lockOwner, NumberUtils.INTEGER_ZERO, NumberUtils.INTEGER_ZERO, lockReason, false);
    }

    /**
     * Pairs the lock UUIDs from the lock service with the item UUIDs they cover. Both are stored
     * and returned exactly as passed in.
     */
    private static class LockHolderImpl implements LockHolder {

        private List<String> uuidList;
        private String[] itemUuidList;

        LockHolderImpl(List<String> uuidList, String[] itemUuidList) {
            this.uuidList = uuidList;
            this.itemUuidList = itemUuidList;
        }
        @Override
        public String[] getItemUuidList() {
            return itemUuidList;
        }
        @Override
        public List<String> getLockUuidList() {
            return uuidList;
        }
    }

}
