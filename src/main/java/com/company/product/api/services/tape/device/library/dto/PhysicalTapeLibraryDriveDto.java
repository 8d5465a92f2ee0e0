/*
 * One drive inside a changer, with the same hardware fields as the changer plus a boxed index.
 */
package com.company.product.api.services.tape.device.library.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A drive of a library, as the transporter sees it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PhysicalTapeLibraryDriveDto {
    private Long id;
    private String uuid;
    private String path;
    private Integer index;
    private String deviceName;
    private String scsiAddress;
    private String serialNumber;
}
