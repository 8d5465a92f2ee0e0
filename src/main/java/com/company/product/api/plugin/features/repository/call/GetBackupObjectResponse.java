/*
 * Result of fetching one backup object, added to the status fields of RepositoryResponse.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Without callSuper, toString shows only backupObject and not the inherited status.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class GetBackupObjectResponse extends RepositoryResponse {
    private AbstractPluginBackupObject backupObject;
}
