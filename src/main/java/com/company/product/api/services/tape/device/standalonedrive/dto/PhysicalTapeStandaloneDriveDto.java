/*
 * The hardware view of a standalone drive: uuid, path and device name, without the SCSI address
 * and serial number that the library DTOs carry.
 */
package com.company.product.api.services.tape.device.standalonedrive.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The device behind a standalone drive, as the transporter sees it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PhysicalTapeStandaloneDriveDto {
    private String uuid;
    private String path;
    private String deviceName;
}
