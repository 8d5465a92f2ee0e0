/*
 * Identifies what an export reads: the PluginBackupRepository in br, the backup and savepoint
 * uuids, and the list of disk identifiers to write.
 */
package com.company.product.api.plugin.features.exportbackup.model;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The savepoint to export, and the disks of it to write.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class ExportSource {
    private PluginBackupRepository br;
    private String backupUuid;
    private String savepointUuid;
    private List<String> diskIdentifiers;
}
