/*
 * Marks one recovery point by a primitive journal extent id and a boxed time.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RealtimeRecoveryPointDto {
    private int journalExtentId;
    private Long time;
}
