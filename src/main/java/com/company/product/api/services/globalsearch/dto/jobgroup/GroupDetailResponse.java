/*
 * Wraps a GroupInfoDto in the AbstractDetailResponse shape, the same response form the other
 * detail kinds use. Its setter chains.
 */
package com.company.product.api.services.globalsearch.dto.jobgroup;

import com.company.product.api.services.globalsearch.dto.AbstractDetailResponse;
import com.company.product.api.services.job.summary.dto.GroupInfoDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GroupDetailResponse extends AbstractDetailResponse {
    private GroupInfoDto groupInfo;
}
