/*
 * Adds one boxed value to the inherited response fields, so it stays null until set.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The recovery point objective the session reaches now, in seconds.
 */
@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class GetCurrentRpoResponse extends AbstractJsonResponse {
    private Integer rpo;
}
