/*
 * Report header content: a logo string, a timestamp string, two text lines and an int icon
 * position that is 0 when not set.
 */
package com.company.product.api.services.monitoring.report.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class HeaderInfoDto {
    private String logo;
    private String timestamp;
    private int iconPos;
    private String line1;
    private String line2;
}
