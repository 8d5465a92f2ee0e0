/*
 * Outcome of a NAS collection: a success flag, and the exception behind a failure, which stays
 * null until a setter fills it.
 */
package com.company.product.api.plugin.features.transporter.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class CollectNasInfoResponse {
    private boolean success;
    private Exception exception;
}
