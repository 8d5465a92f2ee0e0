/*
 * Per-type contract for building a full TransporterHostDto, chosen by TransporterDtoHelperService
 * from the host's type.
 */
package com.company.product.services.transporter.facade.integration;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public interface TransporterDtoHelperServiceIntegration {

   TransporterHostDto toDto(TransporterHost th) throws Exception;
}
