/*
 * Extends the shared backup object with its list of Microsoft 365 savepoints, typed so callers
 * reach the original id without casting.
 */
package com.company.product.api.plugin.plugins.office365.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Backup of a Microsoft 365 mailbox, drive, site or team.
 */
@Getter
@Setter
@Accessors(chain = true)
public class Office365PluginBackupObject extends AbstractPluginBackupObject {

    /**
     * Null until set; no empty list is created by default.
     */
    private List<Office365PluginSavepoint> savepoints;
}
