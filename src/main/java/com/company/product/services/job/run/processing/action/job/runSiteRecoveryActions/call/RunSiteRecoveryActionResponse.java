/*
 * Carries the outcome of running one site recovery action back to its caller: a RESULT value, an
 * optional failure reason or event, a retry flag, an optional jump target and a list of per-item
 * verdicts. Static factories build the common outcomes in one call, and every setter returns this,
 * so more fields can be chained on after a factory. The is* checks compare a constant against the
 * stored result, so each of them is false while no result has been set.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call;

import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.utils.Utils;

import java.util.List;

@SuppressWarnings("Duplicates") public class RunSiteRecoveryActionResponse {

    /**
     * SUCCEEDED, FAILED and STOPPED describe a single action, while the two SITE_RECOVERY_ values
     * are the ones set by finishedSiteRecovery and failedSiteRecovery.
     */
    public enum RESULT {
        SUCCEEDED,
        FAILED,
        STOPPED,
        SITE_RECOVERY_FINISHED,
        SITE_RECOVERY_FAILED
    }

    /**
     * Pairs an item name with a reason; stoppedBy is not set by the constructor and stays null
     * until setStoppedBy is called.
     */
    public static class Verdict {

        private String name;
        private String reason;
        private String stoppedBy;

        public Verdict(String name, String reason) {
            this.name = name;
            this.reason = reason;
        }

        public String getName() {
            return name;
        }

        public Verdict setName(String name) {
            this.name = name;
            return this;
        }

        public String getReason() {
            return reason;
        }

        public Verdict setReason(String reason) {
            this.reason = reason;
            return this;
        }

        public String getStoppedBy() {
            return stoppedBy;
        }

        public Verdict setStoppedBy(String stoppedBy) {
            this.stoppedBy = stoppedBy;
            return this;
        }
    }

    private List<Verdict> verdicts;
    private RESULT result;

    /**
     * When true, specificActionUuid names the action to continue with;
     * jumpToSpecificAction(String) sets both together.
     */
    private boolean jumpToSpecificAction;
    private String specificActionUuid;

    private String reason;
    /**
     * Defaults to false and none of the factories change it, so a retryable outcome needs an
     * explicit setCanRetry(true) chained after the factory.
     */
    private boolean canRetry = false;

    private BasicEvent event;

    public boolean isSucceeded() {
        return RESULT.SUCCEEDED.equals(result);
    }

    public boolean isStopped() {
        return RESULT.STOPPED.equals(result);
    }

    public boolean isFailed() {
        return RESULT.FAILED.equals(result);
    }

    public boolean isSiteRecoveryFinished(){
        return RESULT.SITE_RECOVERY_FINISHED.equals(result);
    }

    public boolean isSiteRecoveryFailed(){
        return RESULT.SITE_RECOVERY_FAILED.equals(result);
    }

    public List<Verdict> getVerdicts() {
        return verdicts;
    }

    public RunSiteRecoveryActionResponse setVerdicts(List<Verdict> verdicts) {
        this.verdicts = verdicts;
        return this;
    }

    public RunSiteRecoveryActionResponse setResult(RESULT result) {
        this.result = result;
        return this;
    }

    public boolean isJumpToSpecificAction() {
        return jumpToSpecificAction;
    }

    public RunSiteRecoveryActionResponse setJumpToSpecificAction(boolean jumpToSpecificAction) {
        this.jumpToSpecificAction = jumpToSpecificAction;
        return this;
    }

    public String getSpecificActionUuid() {
        return specificActionUuid;
    }

    public RunSiteRecoveryActionResponse setSpecificActionUuid(String specificActionUuid) {
        this.specificActionUuid = specificActionUuid;
        return this;
    }

    public String getReason() {
        return reason;
    }

    public RunSiteRecoveryActionResponse setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public static RunSiteRecoveryActionResponse succeeded() {
        return new RunSiteRecoveryActionResponse()
            .setResult(RESULT.SUCCEEDED)
            .setJumpToSpecificAction(false);
    }

    /**
     * The result stays SUCCEEDED, so isSucceeded() is also true for a jump; callers must check
     * isJumpToSpecificAction() to tell it apart from a plain success.
     */
    public static RunSiteRecoveryActionResponse jumpToSpecificAction(String specificActionUuid) {
        return new RunSiteRecoveryActionResponse()
            .setResult(RESULT.SUCCEEDED)
            .setJumpToSpecificAction(true)
            .setSpecificActionUuid(specificActionUuid);
    }

    /**
     * The reason text comes from Utils.getDescription of the throwable, and no event is attached.
     */
    public static RunSiteRecoveryActionResponse failed(Throwable t) {
        return new RunSiteRecoveryActionResponse()
            .setResult(RESULT.FAILED)
            .setReason(Utils.getDescription(t));
    }

    public static RunSiteRecoveryActionResponse failed(String reason) {
        return new RunSiteRecoveryActionResponse()
            .setResult(RESULT.FAILED)
            .setReason(reason);
    }

    /**
     * Stores the event instead of a reason, so getReason() returns null for this variant.
     */
    public static RunSiteRecoveryActionResponse failed(BasicEvent event) {
        return new RunSiteRecoveryActionResponse()
            .setResult(RESULT.FAILED)
            .setEvent(event);
    }

    /**
     * Like the two site recovery factories below, this sets only the result; reason, event,
     * verdicts and the jump fields keep their defaults.
     */
    public static RunSiteRecoveryActionResponse stopped() {
        return new RunSiteRecoveryActionResponse()
            .setResult(RESULT.STOPPED);
    }

    public static RunSiteRecoveryActionResponse finishedSiteRecovery() {
        return new RunSiteRecoveryActionResponse()
            .setResult(RESULT.SITE_RECOVERY_FINISHED);
    }

    public static RunSiteRecoveryActionResponse failedSiteRecovery(){
        return new RunSiteRecoveryActionResponse()
            .setResult(RESULT.SITE_RECOVERY_FAILED);
    }

    public boolean isCanRetry() {
        return canRetry;
    }

    public RunSiteRecoveryActionResponse setCanRetry(boolean canRetry) {
        this.canRetry = canRetry;
        return this;
    }

    public BasicEvent getEvent() {
        return event;
    }

    public RunSiteRecoveryActionResponse setEvent(BasicEvent event) {
        this.event = event;
        return this;
    }

    public RESULT getResult(){
        return result;
    }
}
