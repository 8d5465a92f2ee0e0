/*
 * Declares no methods, so implementing it adds no obligations.
 */
package com.company.product.services.job.run.processing.service.transporterDetection;

public interface TransporterSelectionService {
}
