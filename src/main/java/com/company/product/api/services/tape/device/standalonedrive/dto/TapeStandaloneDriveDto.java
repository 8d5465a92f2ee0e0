/*
 * Carries the same settings as TapeLibraryDto, each reference as an id plus its display name, but
 * holds one PhysicalTapeStandaloneDriveDto in drive instead of a changer and has no lock reasons.
 */
package com.company.product.api.services.tape.device.standalonedrive.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A standalone tape drive with its settings.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TapeStandaloneDriveDto {
    private Long id;
    private String name;
    private ApiConstants.TAPE_COMPRESSION compression;
    private Integer blockSize;
    private Long transporterId;
    private String transporterName;
    private Long locationId;
    private String locationName;
    private Long mediaPoolId;
    private String mediaPoolName;
    private Long offlineLocationId;
    private String offlineLocationName;
    private PhysicalTapeStandaloneDriveDto drive;
}
