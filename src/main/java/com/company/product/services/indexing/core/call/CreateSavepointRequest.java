/*
 * Holds the inputs for creating a savepoint in a Lombok bean whose setters return the instance, so
 * one chained expression can fill every field.
 */
package com.company.product.services.indexing.core.call;

import com.company.product.services.indexing.core.dto.FileIndexingDiskVolumeInfoDto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Data
@Accessors(chain = true)
public class CreateSavepointRequest {

    private long jobId;
    private String jobName;
    private String indexUuid;
    private String backupObjectUuid;
    private String backupRepositoryUuid;

    /**
     * Primitive long, so an id that was never set reads as 0, not null.
     */
    private long savepointId;
    private DateTime savepointCreated;
    private long fileIndexingDataSize;

    private List<FileIndexingDiskVolumeInfoDto> fileIndexingDiskVolumeInfoDtos;

}
