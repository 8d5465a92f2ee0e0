/*
 * Holds the options for a maintenance run on the br repository: a Joda DateTime deadline and four
 * independent boolean switches for self healing, space reclaim, backup verification and
 * interrupting space reclaim. All switches default to false, and nothing here stops several of
 * them from being on together.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import org.joda.time.DateTime;

public class StartMaintenanceRequest extends AsyncSupportedRequest {

    private BackupRepository br;
    /**
     * Null until setDeadline is called.
     */
    private DateTime deadline;

    /**
     * Protected, so subclasses such as ResumeMaintenanceRequest can read them directly without the
     * getters.
     */
    protected boolean selfHealing;
    protected boolean spaceReclaim;
    protected boolean verifyBackups;
    protected boolean interruptSpaceReclaim;

    public boolean isVerifyBackups() {
        return verifyBackups;
    }

    /**
     * Each setter returns this typed as StartMaintenanceRequest, so a chain started on a
     * ResumeMaintenanceRequest is typed as the parent from then on; cast back if the subclass type
     * is needed.
     */
    public StartMaintenanceRequest setVerifyBackups(boolean verifyBackups) {
        this.verifyBackups = verifyBackups;
        return this;
    }

    public boolean isSelfHealing() {
        return selfHealing;
    }

    public StartMaintenanceRequest setSelfHealing(boolean selfHealing) {
        this.selfHealing = selfHealing;
        return this;
    }

    public boolean isSpaceReclaim() {
        return spaceReclaim;
    }

    public StartMaintenanceRequest setSpaceReclaim(boolean spaceReclaim) {
        this.spaceReclaim = spaceReclaim;
        return this;
    }

    public BackupRepository getBr() {
        return br;
    }

    public StartMaintenanceRequest setBr(BackupRepository br) {
        this.br = br;
        return this;
    }

    public boolean isInterruptSpaceReclaim() {
        return interruptSpaceReclaim;
    }

    public StartMaintenanceRequest setInterruptSpaceReclaim(boolean interruptSpaceReclaim) {
        this.interruptSpaceReclaim = interruptSpaceReclaim;
        return this;
    }

    public DateTime getDeadline() {
        return deadline;
    }

    public StartMaintenanceRequest setDeadline(DateTime deadline) {
        this.deadline = deadline;
        return this;
    }
}
