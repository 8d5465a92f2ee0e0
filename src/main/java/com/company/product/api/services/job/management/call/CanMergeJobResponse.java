/*
 * Holds whether a merge is allowed, with a message; the all-args constructor takes canMerge and
 * then message, in field order.
 */
package com.company.product.api.services.job.management.call;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class CanMergeJobResponse {
    private boolean canMerge;
    private String message;
}
