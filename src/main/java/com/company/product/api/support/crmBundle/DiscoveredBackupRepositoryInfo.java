/*
 * Bean for one backup repository; capacity and free are boxed Longs that are null until set, and
 * this class fixes no unit for them.
 */
package com.company.product.api.support.crmBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A backup repository: its kind, location and space.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoveredBackupRepositoryInfo {
    private String type;
    private String location;
    private Long capacity;
    private Long free;
}
