/*
 * Holds a list of JobItemDto jobs, an itemInfo typed as Object, and a jobIdsIncludeAlready list of
 * ids. Because itemInfo is an Object, any DTO fits there and readers must check its type before
 * using it.
 */
package com.company.product.api.services.globalsearch.dto.protecteditem;

import com.company.product.api.services.globalsearch.dto.AbstractDetailResponse;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ProtectedItemDetailResponse extends AbstractDetailResponse {
    private List<JobItemDto> jobs;
    private Object itemInfo;
    private List<Long> jobIdsIncludeAlready;
}
