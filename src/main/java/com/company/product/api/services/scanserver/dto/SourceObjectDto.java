/*
 * Names a backup to scan by two string identifiers: one for the source and one for the savepoint.
 */
package com.company.product.api.services.scanserver.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A backup to scan: its source and the savepoint whose disks are scanned.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SourceObjectDto {
    private String sourceVid;
    private String savepointVid;
}
