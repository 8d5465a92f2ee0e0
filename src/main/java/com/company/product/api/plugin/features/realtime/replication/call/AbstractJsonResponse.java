/*
 * Base for every JSON response, with an id, a success flag that defaults to false, an error code
 * from Constants.ERROR and a free-text message.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.Constants;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public abstract class AbstractJsonResponse {
    private String id;
    private boolean successful;
    private Constants.ERROR error;
    private String errorMessage;
}
