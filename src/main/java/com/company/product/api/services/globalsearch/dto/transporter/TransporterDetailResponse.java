/*
 * Wraps a TransporterInfoDto in the AbstractDetailResponse shape. setTransporterInfo returns this
 * response for chaining.
 */
package com.company.product.api.services.globalsearch.dto.transporter;

import com.company.product.api.services.globalsearch.dto.AbstractDetailResponse;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TransporterDetailResponse extends AbstractDetailResponse {
    private TransporterInfoDto transporterInfo;
}
