/*
 * Names one temporary object to remove: the endpoint it lives on, its identifier and type, its
 * parent's identifier and type, and a listener for events. The listener is left out of toString.
 */
package com.company.product.api.plugin.features.volatiles.call;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.misc.EndpointInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A temporary object to remove. The failure count tells how many removals of it have failed
 * before.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class RemoveVolatileObjectRequest {
    private EndpointInfo endpointInfo;
    private String objectIdentifier;
    private String parentIdentifier;
    /**
     * Typed with the plugin type enum, the same as parentType.
     */
    private PluginConstants.PluginType objectType;
    private PluginConstants.PluginType parentType;
    /**
     * Boxed, so it can be null when no count is set.
     */
    private Integer failureCount;
    @ToString.Exclude
    private PluginEventListener pluginEventListener;
}
