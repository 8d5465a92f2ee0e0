/*
 * Selects which savepoints in a backup repository to gather for removal, using one of four removal
 * options and an optional age in days, in a request that can run asynchronously.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class CollectSavepointRemoveListRequest extends AsyncSupportedRequest {

    public enum REMOVE_OPTION {
        SAVEPOINTS_OLDER_THAN,
        CORRUPTED_SAVEPOINTS,
        MISSING_SAVEPOINTS,
        NO_JOB_SAVEPOINTS_OLDER_THAN
    }

    private BackupRepository br;
    private REMOVE_OPTION removeOption;
    /**
     * Boxed Integer, so it is null until set. Auto-unboxing a null value throws
     * NullPointerException, and this class does not tie the value to any option.
     */
    private Integer olderThanDays;

    public REMOVE_OPTION getRemoveOption() {
        return removeOption;
    }

    public CollectSavepointRemoveListRequest setRemoveOption(REMOVE_OPTION removeOption) {
        this.removeOption = removeOption;
        return this;
    }

    public Integer getOlderThanDays() {
        return olderThanDays;
    }

    public CollectSavepointRemoveListRequest setOlderThanDays(Integer olderThanDays) {
        this.olderThanDays = olderThanDays;
        return this;
    }

    public BackupRepository getBr() {
        return br;
    }

    public CollectSavepointRemoveListRequest setBr(BackupRepository br) {
        this.br = br;
        return this;
    }
}
