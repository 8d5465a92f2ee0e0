/*
 * Counts repositories by state, with issues, detached and good, each an int defaulting to 0.
 */
package com.company.product.api.services.overview.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RepoStatusBasicInfoDto {
    private int issueCount;
    private int detachedCount;
    private int goodCount;
}
