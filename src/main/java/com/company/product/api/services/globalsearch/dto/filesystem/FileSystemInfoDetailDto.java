/*
 * Plain holder filled through chained setters. The ids and size are primitive longs, so unset ones
 * read as zero, while created, jobName, savepointVid and the UUID strings stay null.
 */
package com.company.product.api.services.globalsearch.dto.filesystem;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The file index of a savepoint: when it was made, by which job, and the savepoint it indexes.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FileSystemInfoDetailDto {
    private long fileIndexingSavepointId;
    private DateTime created;
    private long jobId;
    private String jobName;
    private String savepointVid;
    private String backupObjectUuid;
    private String backupRepositoryUuid;
    private long size;
}
