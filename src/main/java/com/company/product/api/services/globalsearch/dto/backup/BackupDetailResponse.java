/*
 * Gathers the detail of a backup found by global search: a list of JobItemDto jobs, the backup
 * object in two forms (a BackupObjectDto and a GlobalSearchBackupObjectDto with recPoints and
 * lastPoint), its repository and a tape cartridge. Any field may stay null, and the setters
 * declared here return BackupDetailResponse, so they chain with each other.
 */
package com.company.product.api.services.globalsearch.dto.backup;

import com.company.product.api.services.backup.dto.BackupObjectDto;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.globalsearch.dto.AbstractDetailResponse;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class BackupDetailResponse extends AbstractDetailResponse {
    private List<JobItemDto> jobs;
    private BackupObjectDto backupObject;
    private GlobalSearchBackupObjectDto gsBackupObject;
    private BackupRepositoryDto backupRepository;
    private TapeCartridgeDto tapeCartridge;
}
