/*
 * Two strings, uuid and name, with chained setters and only the default constructor.
 */
package com.company.product.api.services.recovery.dto.mssql;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A database or mailbox offered as a recovery target.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FolderDto {
    private String uuid;
    private String name;
}
