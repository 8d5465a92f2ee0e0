/*
 * One row of SelfBackupInfoHolderDto.repositories. attached is a Boolean, so it may be null, and
 * lastSelfBackupDate is a Joda DateTime.
 */
package com.company.product.api.services.selfbackup.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * A self-backup target repository and the date of its last self-backup.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SelectedBackupRepositoryDto {
    private Long id;
    private String name;
    private Boolean attached;
    private DateTime lastSelfBackupDate;
}
