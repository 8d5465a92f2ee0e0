/*
 * Gathers the outcome of running ICT on one source object: a run decision, a retry decision, items
 * that were not available keyed by a string id, modification events and flags. Run and retry start
 * as NEUTRAL and change only through their chaining setters. The three collections stay null until
 * their first add creates them, so callers of the collection getters must handle null, while
 * hasFlag handles it itself.
 */
package com.company.product.services.ict.call;

import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.ict.model.NotAvailableItemInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RunIctOnSourceObjectResponse {

    public enum FLAG {
        SOURCE_VOLATILE_SNAPSHOTS_PRESENT,
        SOURCE_ITEM_DOES_NOT_EXIST,
        SOURCE_ITEM_INVALID
    }

    public enum RUN {
        NEUTRAL,
        FORCE_INITIAL,
        FAIL,
        SKIP
    }

    public enum RETRY {
        NEUTRAL,
        PROHIBITED,
        FORCED
    }

    private RUN run = RUN.NEUTRAL;
    private RETRY retry = RETRY.NEUTRAL;
    private Map<String, NotAvailableItemInfo> notAvailableLus;
    private List<BasicEvent> modificationEvents;
    private Set<FLAG> flags;

    public RunIctOnSourceObjectResponse setRetry(RETRY retry) {
        this.retry = retry;
        return this;
    }

    /**
     * True only for FORCED; NEUTRAL and PROHIBITED both give false.
     */
    public boolean shouldRetry() {
        return RETRY.FORCED.equals(retry);
    }

    public List<BasicEvent> getModificationEvents() {
        return modificationEvents;
    }

    public Map<String, NotAvailableItemInfo> getNotAvailableLus() {
        return notAvailableLus;
    }

    public RUN getRun() {
        return run;
    }

    public RunIctOnSourceObjectResponse setRun(RUN run) {
        this.run = run;
        return this;
    }

    /**
     * Adding the same vid again replaces its earlier info, because Map.put overwrites.
     */
    public void addToNotAvailableLus(String vid, NotAvailableItemInfo notAvailableItemInfo) {
        if (notAvailableLus == null) {
            notAvailableLus = new HashMap<>(2);
        }
        notAvailableLus.put(vid, notAvailableItemInfo);
    }

    /**
     * Adding the same flag twice leaves a single entry, since flags is a set.
     */
    public void addToFlags(FLAG flag) {
        if (flags == null) {
            flags = new HashSet<>(3);
        }
        flags.add(flag);
    }

    /**
     * Events keep insertion order, and duplicates are kept.
     */
    public void addToModification(BasicEvent event) {
        if (modificationEvents == null) {
            modificationEvents = new ArrayList<>(3);
        }
        modificationEvents.add(event);
    }

    public Set<FLAG> getFlags() {
        return flags;
    }

    /**
     * Returns false when no flag has been added, instead of throwing on the null set.
     */
    public boolean hasFlag(FLAG flag) {
        return flags != null && flags.contains(flag);
    }

    public RETRY getRetry() {
        return retry;
    }
}
