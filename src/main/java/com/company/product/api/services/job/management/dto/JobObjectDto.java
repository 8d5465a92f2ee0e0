package com.company.product.api.services.job.management.dto;

/**
 * An object of a job.
 */
public class JobObjectDto extends SourceObjectDto {
}
