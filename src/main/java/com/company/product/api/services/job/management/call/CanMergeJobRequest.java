/*
 * Carries the two job ids of a merge check; MergeJobRequest has the same two fields.
 */
package com.company.product.api.services.job.management.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CanMergeJobRequest {
    private Long sourceJobId;
    private Long targetJobId;
}
