/*
 * Result of listing a repository's backup objects as one collection on top of the base status.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * toString leaves out the inherited status because callSuper is not set.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class GetBackupObjectsResponse extends RepositoryResponse {
    private Collection<AbstractPluginBackupObject> backupObjects;
}
