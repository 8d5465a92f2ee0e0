/*
 * Pairs one date with a backup size as a long, 0 when unset.
 */
package com.company.product.api.services.overview.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class DailyBackupSizeBasicInfoDto {
    private DateTime date;
    private long size;
}
