package com.company.product.api.services.job.management.dto;

/**
 * Component mapping of an object of a site recovery action.
 */
public class SiteRecoveryFailoverActionDetailsObjectComponentMappingDto extends ComponentMappingDto {
}
