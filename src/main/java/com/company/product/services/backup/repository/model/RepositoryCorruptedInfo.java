/*
 * Groups three sets of ids for missing backup objects, missing savepoints and corrupted
 * savepoints, and derives counts and presence checks from them. The constructor keeps the given
 * sets themselves, so the counts and checks follow any later change made to those sets.
 */
package com.company.product.services.backup.repository.model;

import java.util.Set;

/**
 * Ids of a repository's backup objects that were not found and of its savepoints that were not
 * found or are corrupted, taken at one moment so two takes can be compared.
 */
public class RepositoryCorruptedInfo {

    private final Set<Long> notFoundBackupObjectIdList;
    private final Set<Long> notFoundSavepointIdList;
    private final Set<Long> corruptedSavepointIdList;

    /**
     * There are no copies and no null checks, and every counting or checking method dereferences
     * the sets, so all three must be non-null.
     */
    public RepositoryCorruptedInfo(Set<Long> notFoundBackupObjectIdList, Set<Long> notFoundSavepointIdList, Set<Long> corruptedSavepointIdList) {
        this.notFoundBackupObjectIdList = notFoundBackupObjectIdList;
        this.notFoundSavepointIdList = notFoundSavepointIdList;
        this.corruptedSavepointIdList = corruptedSavepointIdList;
    }

    public Set<Long> getNotFoundBackupObjectIdList() {
        return notFoundBackupObjectIdList;
    }

    public Set<Long> getNotFoundSavepointIdList() {
        return notFoundSavepointIdList;
    }

    public Set<Long> getCorruptedSavepointIdList() {
        return corruptedSavepointIdList;
    }

    public int getTotalNotFoundBackupObject() {
        return notFoundBackupObjectIdList.size();
    }

    public int getTotalNotFoundSavepoint() {
        return notFoundSavepointIdList.size();
    }

    public int getTotalCorruptedSavepoint() {
        return corruptedSavepointIdList.size();
    }

    public boolean hasNotFoundBackupObject() {
        return !notFoundBackupObjectIdList.isEmpty();
    }

    /**
     * True when either savepoint set has an entry. An id found in both sets adds one to each
     * total.
     */
    public boolean hasCorruptedOrNotFoundSavepoint() {
        return !notFoundSavepointIdList.isEmpty() || !corruptedSavepointIdList.isEmpty();
    }
}
