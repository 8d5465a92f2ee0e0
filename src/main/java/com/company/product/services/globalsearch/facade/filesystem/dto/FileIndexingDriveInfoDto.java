/*
 * Carries the ids, label, letter and UUIDs of one drive, with Lombok accessors and chained
 * setters.
 */
package com.company.product.services.globalsearch.facade.filesystem.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class FileIndexingDriveInfoDto {

    private long diskId;
    private String diskUuid;
    private String driveLabel;
    private String driveLetter;
    private String driveUuid;

}
