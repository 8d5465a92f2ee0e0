/*
 * Tracks one item recovery step: its request, result, state, progress and found counters, and a
 * failure reason with a hint. Each instance gets a random UUID id when created. State changes
 * through fluent setters that accept any transition, so callers decide the order, and volatile
 * fields make each write visible to other threads reading it.
 */
package com.company.product.services.flr.core.model;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.Result;

import java.util.UUID;

public class ItemRecoveryOperation {
    public enum STATE {
        INITIAL,
        STARTED,
        SUCCEEDED,
        FAILED
    }

    /**
     * Random UUID string per instance, so two operations built from the same request still get
     * distinct ids.
     */
    private volatile String id = UUID.randomUUID().toString();

    private volatile String reason;
    private volatile String reasonHint;
    private volatile Result result;
    private volatile Request request;
    private volatile STATE state;
    private volatile int progress;
    private volatile int found;

    /**
     * started chooses STARTED over INITIAL; SUCCEEDED and FAILED are reachable only through
     * setSucceeded and setFailed.
     */
    public ItemRecoveryOperation(boolean started) {
        state = started ? STATE.STARTED : STATE.INITIAL;
    }

    /**
     * Also stores the request, which stays null with the other constructor until setRequest.
     */
    public ItemRecoveryOperation(Request request, boolean started) {
        this.request = request;
        this.state = started ? STATE.STARTED : STATE.INITIAL;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getReasonHint() {
        return reasonHint;
    }

    public void setReasonHint(String reasonHint) {
        this.reasonHint = reasonHint;
    }

    public Result getResult() {
        return result;
    }

    public ItemRecoveryOperation setResult(Result result) {
        this.result = result;

        return this;
    }

    public ItemRecoveryOperation setSucceeded() {
        this.state = STATE.SUCCEEDED;

        return this;
    }

    public String getId() {
        return id;
    }

    /**
     * Exactly one of isInitial, isStarted, isSucceeded and isFailed holds at a time, since state
     * always holds one of the four values.
     */
    public boolean isStarted() {
        return STATE.STARTED.equals(state);
    }

    public boolean isInitial() {
        return STATE.INITIAL.equals(state);
    }

    public boolean isSucceeded() {
        return STATE.SUCCEEDED.equals(state);
    }

    public ItemRecoveryOperation setStarted() {
        this.state = STATE.STARTED;

        return this;
    }

    public boolean isFailed() {
        return STATE.FAILED.equals(state);
    }

    public ItemRecoveryOperation setFailed() {
        this.state = STATE.FAILED;

        return this;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Stored as given; no range is enforced.
     */
    public ItemRecoveryOperation setProgress(int progress) {
        this.progress = progress;

        return this;
    }

    public int getFound() {
        return found;
    }

    public ItemRecoveryOperation setFound(int found) {
        this.found = found;

        return this;
    }

    public Request getRequest() {
        return request;
    }

    public ItemRecoveryOperation setRequest(Request request) {
        this.request = request;

        return this;
    }

    public STATE getState() {
        return state;
    }
}
