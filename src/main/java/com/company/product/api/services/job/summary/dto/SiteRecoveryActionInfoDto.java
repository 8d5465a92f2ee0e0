package com.company.product.api.services.job.summary.dto;

import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;

/**
 * A site recovery action as listed in the summary of its job.
 */
public class SiteRecoveryActionInfoDto extends SiteRecoveryActionDto {
}
