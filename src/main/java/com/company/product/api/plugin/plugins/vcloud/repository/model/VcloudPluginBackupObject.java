/*
 * Backup record that adds its own list of savepoints to the fields shared by all plugin backup
 * objects.
 */
package com.company.product.api.plugin.plugins.vcloud.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Backup of a vCloud VM or vApp.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VcloudPluginBackupObject extends AbstractPluginBackupObject {

    /**
     * Null until set; the setter keeps the given list itself.
     */
    private List<VcloudPluginSavepoint> savepoints;
}
