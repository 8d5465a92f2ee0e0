/*
 * Names the created object by its parent's type and identifier and its own type and identifier,
 * plus a role hint, which are the five fields the second constructor sets. The linked fields
 * describe a second object in the same shape. The transporter fields stay null unless they are
 * set.
 */
package com.company.product.api.plugin.features.job.model.listeners.volatiles.call;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A temporary object the job created. Pending transporter requests carry the transporter and the
 * request instead of the object attributes.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class ReportCreationRequest {
    private PluginConstants.PluginType parentType;
    private String parentIdentifier;
    private PluginConstants.PluginType objectType;
    private String identifier;
    private RoleHint roleHint;
    private PluginConstants.PluginType linkedParentType;
    private String linkedParentIdentifier;
    private PluginConstants.PluginType linkedObjectType;
    private String linkedIdentifier;
    private TransporterHostInfo transporterHostInfo;
    private String request;

    /**
     * Leaves every field null, for reports such as pending transporter requests that set only
     * transporterHostInfo and request through the setters.
     */
    public ReportCreationRequest() {
    }

    public ReportCreationRequest(PluginConstants.PluginType parentType, String parentIdentifier, PluginConstants.PluginType objectType,
                                 String identifier, RoleHint roleHint) {
        this.parentType = parentType;
        this.parentIdentifier = parentIdentifier;
        this.objectType = objectType;
        this.identifier = identifier;
        this.roleHint = roleHint;
    }
}
