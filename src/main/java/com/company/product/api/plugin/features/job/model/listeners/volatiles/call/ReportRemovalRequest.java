/*
 * Names an object that was removed by its parent type and identifier and its own type and
 * identifier. No constructor is declared, so all four fields are set through chained setters.
 */
package com.company.product.api.plugin.features.job.model.listeners.volatiles.call;

import com.company.product.api.plugin.factory.PluginConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class ReportRemovalRequest {
    private PluginConstants.PluginType parentType;
    private String parentIdentifier;
    private PluginConstants.PluginType objectType;
    private String identifier;
}
