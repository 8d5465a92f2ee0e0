/*
 * Mutable, chainable response that nests repositories, the backup objects in each, and the
 * savepoints of each object. Every setter returns its own instance, so each level can be filled in
 * one expression before it is attached to its parent.
 */
package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The savepoints of every available repository, by repository and backup.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ListSavepointsResponse {
    private List<BackupRepositoryInfo> backupRepositories;

    @Getter
    @Setter
    @Accessors(chain = true)
    public static class BackupRepositoryInfo {
        private Long id;
        private String vid;
        private String name;
        private List<BackupObjectInfo> backupObjects;
    }

    @Getter
    @Setter
    @Accessors(chain = true)
    public static class BackupObjectInfo {
        private Long id;
        private String vid;
        private String name;
        private List<SavepointInfo> savepoints;
    }

    @Getter
    @Setter
    @Accessors(chain = true)
    public static class SavepointInfo {
        private Long id;
        private String vid;
        private String name;
        private String uuid;
        /**
         * added, expired and checked are plain strings rather than date types, so any formatting
         * happens before they are set.
         */
        private String added;
        private String expired;
        private ApiConstants.SAVEPOINT_TYPE type;
        private Long consumed;
        private String checked;
        private ApiConstants.CHECK_STATE checkState;
    }
}
