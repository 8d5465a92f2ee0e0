/*
 * Carries the id of an existing pool with its new name and description; Lombok setters return
 * this.
 */
package com.company.product.services.transporterPool.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class UpdateTransporterPoolRequest {
    private Long id;
    private String name;
    private String description;
}
