/*
 * Input of createSession in the disk mount and file level recovery APIs and of
 * createVirtualMountSession; all fields are boxed or references, so each may be null until set.
 */
package com.company.product.api.services.recovery.call;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Opens a recovery session on a savepoint of a backup: the backup's type and id, the savepoint and,
 * optionally, the transporter that mounts it instead of the repository's. With olrSupport the
 * session also opens the databases of the application, which appScan has looked for.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateRequestDto {
    private ApiConstants.HvType hvType;
    private ApiConstants.TYPE type;
    private Long id;
    private Long spId;
    private String proxyTransporterVid;
    /**
     * Boolean, not boolean, so unset reads as null, not false.
     */
    private Boolean olrSupport;
    private Boolean appScan;
    private ApiConstants.RECOVERY_APP_TYPE appType;
}
