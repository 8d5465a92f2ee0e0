/*
 * Extends the generic backup object with the VM's VmwarePluginSavepoint entries. The list has no
 * initializer, so it is null until a setter fills it.
 */
package com.company.product.api.plugin.plugins.vmware.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Backup of a VMware VM.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmwarePluginBackupObject extends AbstractPluginBackupObject {

    private List<VmwarePluginSavepoint> savepoints;
}
