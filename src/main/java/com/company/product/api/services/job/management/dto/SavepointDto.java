/*
 * Holds one savepoint for display and is filled through chained setters. Boxed fields such as
 * useJobRetention and isAccessible may be null, while the primitive flags always read false until
 * set.
 */
package com.company.product.api.services.job.management.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A savepoint as the savepoint lists show it, with its lock, corruption and immutability state.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SavepointDto {

    public enum PROTECTED_POLICY {
        USE_JOB_RETENTION, PROTECT_UNTIL, KEEP_FOREVER
    }

    private Long id;
    private String vid;
    private String uuid;
    private String name;
    private ApiConstants.SAVEPOINT_TYPE type;
    /**
     * added is text and addedRelative a number; each has its own setter and nothing here derives
     * one from the other.
     */
    private String added;
    private Long addedRelative;
    private String checked;
    private ApiConstants.CHECK_STATE checkState;
    private PROTECTED_POLICY protectedPolicy;
    private DateTime expired;
    private Boolean useJobRetention;
    private String description;
    private Long consumed;
    private String originalId;
    private String scheduleName;
    private String statistics;
    /**
     * Because this Boolean field is named isAccessible, the generated accessors are
     * getIsAccessible and setIsAccessible.
     */
    private Boolean isAccessible;
    /**
     * The primitive flags from here down get getters named isLatest, isLockedShared and so on, and
     * read false until set.
     */
    private boolean latest;
    private boolean lockedShared;
    private boolean lockedExclusive;
    /**
     * A plain Collection that stays null until set; an empty one and null are distinct.
     */
    private Collection<ApiConstants.LOCK_REASON> lockReasons;
    private boolean hasDependentSp;
    private boolean lastCorruptedRemaining;
    private boolean lastUncorruptedRemaining;
    private boolean belongIncrementalWithFullRepo;
    private DateTime immutableExpired;
    private boolean immutableSavepoint;
    private boolean hasRootDisk;
    private boolean encrypted;
}
