/*
 * Reply to a config request, adding no fields of its own.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.ToString;

@ToString(callSuper = true)
public class SetConfigResponse extends AbstractJsonResponse {
}
