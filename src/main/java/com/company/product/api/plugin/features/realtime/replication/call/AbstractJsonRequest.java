/*
 * Base for every JSON request class; subclasses add their own fields and inherit the id setter,
 * which returns this for chaining.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A request sent as JSON; the id ties the response to it.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public abstract class AbstractJsonRequest {
    private String id;
}
