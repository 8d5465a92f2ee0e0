/*
 * Connection fields plus vmMorId for the current-rpo query, filled through chained setters, with
 * the password left out of toString.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class GetCurrentRpoRequest extends AbstractJsonRequest {
    private String host;
    private Integer port;
    private String username;
    @ToString.Exclude
    private String password;
    private String thumbprint;
    private String vmMorId;
}
