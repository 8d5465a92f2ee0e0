/*
 * Holds a recPoints count, which is zero when unset, and a Joda lastPoint time, which is null when
 * unset.
 */
package com.company.product.api.services.globalsearch.dto.backup;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class GlobalSearchBackupObjectDto {
    private int recPoints;
    private DateTime lastPoint;
}
