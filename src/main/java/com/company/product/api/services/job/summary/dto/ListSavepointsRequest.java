/*
 * A chainable request holding one flag, includeExpiredSavepoints, which is false on a new
 * instance.
 */
package com.company.product.api.services.job.summary.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ListSavepointsRequest {
    private boolean includeExpiredSavepoints;
}
