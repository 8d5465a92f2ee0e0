/*
 * Holds a GlobalSearchBackupObjectDto under the name gsBo, a TapeCartridgeDto in details, and a
 * list of JobItemDto jobs. BackupDetailResponse carries the same two DTO types under the names
 * gsBackupObject and tapeCartridge.
 */
package com.company.product.api.services.globalsearch.dto.tape;

import com.company.product.api.services.globalsearch.dto.AbstractDetailResponse;
import com.company.product.api.services.globalsearch.dto.backup.GlobalSearchBackupObjectDto;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TapeCartridgeDetailResponse extends AbstractDetailResponse {
    private GlobalSearchBackupObjectDto gsBo;
    private TapeCartridgeDto details;
    private List<JobItemDto> jobs;
}
