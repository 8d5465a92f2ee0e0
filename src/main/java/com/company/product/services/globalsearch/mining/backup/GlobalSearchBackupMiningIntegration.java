/*
 * Supplies the backup category's subquery over BackupObjects and adds tape-related state to each
 * result. A row's subtype is repository when the object has a backup repository id, and tape
 * otherwise. After the DAO builds a row's DTO, setSpecificInfo loads the backup object by uuid and
 * attaches its incomplete-backups flag and lock reasons.
 */
package com.company.product.services.globalsearch.mining.backup;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.backup.dto.TapeCartridgeStateDto;
import com.company.product.api.services.tape.backup.dto.TapeBackupObjectDto;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.services.globalsearch.mining.dto.GlobalDataItemDto;
import com.company.product.services.tape.backup.facade.TapeBackupDtoConverter;
import com.company.product.utils.StringUtils;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchBackupMiningIntegration implements GlobalSearchDataMining {
    private final GenericResolver gr;
    private final TapeBackupDtoConverter tapeBackupDtoConverter;

    private static final String FROM = "(SELECT o.id AS id, o.name AS name, '" + GlobalSearchConstants.CATEGORY.BACKUP.toString() + "' AS category, " + "o.hvType AS hvType, " +
            "o.uuid AS uuid, '" + ApiConstants.TYPE.BACKUP_OBJECT.toString() + "' AS type, " +
            " ( case when o.BackupRepositoryId is not null then '" + GlobalSearchConstants.BACKUP_STORAGE.REPOSITORY.toString() + "' else '" + GlobalSearchConstants.BACKUP_STORAGE.TAPE.toString() + "' end )  as subType " +
            "FROM " + "BackupObjects" + " AS o  ";

    /**
     * Adds the :searchText condition, which the DAO binds when the search text is not blank.
     */
    private static final String WHERE = " WHERE  ( lower(o.name) like :searchText ) ";

    @Override
    public String buildQuery(String searchText) {
        // The trailing parenthesis closes the one opened at the start of FROM, so the fragment is
        // a parenthesized select ready for UNION ALL; the search filter is added only for a
        // non-empty search text.
        return StringUtils.isEmpty(searchText) ? FROM + " )" : FROM + WHERE + " )";
    }

    @Override
    public void setSpecificInfo(GlobalDataItemDto itemDto) {
        // Any failure, such as finding no backup object for the uuid, is swallowed and leaves the
        // item without specific info.
        try {
            BackupObject bo = gr.getSingleByAttribute(BackupObject.class, null,
                    new Object[]{"uuid", itemDto.getUuid()});

            TapeCartridgeStateDto dto = new TapeCartridgeStateDto();
            TapeBackupObjectDto tapeBackupObjectDto = tapeBackupDtoConverter.toDto(bo, null);
            dto.setIncompleteBackups(tapeBackupObjectDto.isIncompleteBackups())
                    .setLockReasons(tapeBackupObjectDto.getLockReasons());
            itemDto.setSpecificInfo(dto);
        } catch (Throwable ignored) {
        }
    }

    public GlobalSearchBackupMiningIntegration(GenericResolver gr, TapeBackupDtoConverter tapeBackupDtoConverter) {
        this.gr = gr;
        this.tapeBackupDtoConverter = tapeBackupDtoConverter;
    }
}
