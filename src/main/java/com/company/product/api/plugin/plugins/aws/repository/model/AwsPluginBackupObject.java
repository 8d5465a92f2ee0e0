/*
 * Adds the EC2 savepoints to the shared backup object; the list is null until a setter fills it.
 */
package com.company.product.api.plugin.plugins.aws.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Backup of an EC2 instance.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AwsPluginBackupObject extends AbstractPluginBackupObject {

    private List<AwsPluginSavepoint> savepoints;
}
