/*
 * Selects which backup objects in a repository to gather for removal. The choice is made by a
 * removal option plus an optional age in days, and the request can run asynchronously.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class CollectBackupObjectRemoveListRequest extends AsyncSupportedRequest {

    public enum REMOVE_OPTION {
        NO_JOB_BACKUPS,
        NO_JOB_BACKUPS_OLDER_THAN
    }

    private BackupRepository br;
    private REMOVE_OPTION removeOption;
    /**
     * Boxed Integer, so it is null until setOlderThanDays is called. Auto-unboxing a null value
     * would throw NullPointerException. This class does not link the value to either option.
     */
    private Integer olderThanDays;

    public REMOVE_OPTION getRemoveOption() {
        return removeOption;
    }

    public CollectBackupObjectRemoveListRequest setRemoveOption(REMOVE_OPTION removeOption) {
        this.removeOption = removeOption;
        return this;
    }

    public Integer getOlderThanDays() {
        return olderThanDays;
    }

    public CollectBackupObjectRemoveListRequest setOlderThanDays(Integer olderThanDays) {
        this.olderThanDays = olderThanDays;
        return this;
    }

    public BackupRepository getBr() {
        return br;
    }

    public CollectBackupObjectRemoveListRequest setBr(BackupRepository br) {
        this.br = br;
        return this;
    }
}
