/*
 * Holds the library settings a client edits: name, compression, block size, transporter, location,
 * media pool and offline location, with each reference carried as an id plus its display name. The
 * hardware view sits in changer, and lockReasons lists the library's LOCK_REASON values.
 */
package com.company.product.api.services.tape.device.library.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A tape library with its settings and changer.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TapeLibraryDto {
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
    private PhysicalTapeLibraryChangerDto changer;
    private List<ApiConstants.LOCK_REASON> lockReasons;
}
