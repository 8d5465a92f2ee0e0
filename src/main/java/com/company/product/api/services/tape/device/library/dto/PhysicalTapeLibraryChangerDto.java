/*
 * The hardware view of a library: the changer's path, device name, SCSI address and serial number,
 * plus the list of PhysicalTapeLibraryDriveDto it contains. TapeLibraryDto holds it in its changer
 * field.
 */
package com.company.product.api.services.tape.device.library.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The changer of a library with its drives, as the transporter sees them.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PhysicalTapeLibraryChangerDto {
    private Long id;
    private String uuid;
    private String path;
    private String deviceName;
    private String scsiAddress;
    private String serialNumber;
    private List<PhysicalTapeLibraryDriveDto> drives;
}
