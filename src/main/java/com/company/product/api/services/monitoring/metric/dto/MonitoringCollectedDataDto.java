/*
 * Data collected for one source vid, held as an untyped map from String keys to Object values.
 */
package com.company.product.api.services.monitoring.metric.dto;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class MonitoringCollectedDataDto {
    private String sourceVid;
    private Map<String,Object> dataMapping;
}
