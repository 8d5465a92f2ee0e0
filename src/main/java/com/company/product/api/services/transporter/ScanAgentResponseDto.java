/*
 * A chainable Lombok bean that names a VM by vid, name and host, and carries an error code with a
 * longer description.
 */
package com.company.product.api.services.transporter;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Why the scan of a VM for an installed VM agent failed.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ScanAgentResponseDto {
    private String vid;
    private String name;
    private String host;
    private String error;
    private String errorDescription;
}
