/*
 * Alert template summary; it declares no fields, so Lombok generates nothing.
 */
package com.company.product.api.services.monitoring.alert.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AlertTemplateSummaryDto {
}
