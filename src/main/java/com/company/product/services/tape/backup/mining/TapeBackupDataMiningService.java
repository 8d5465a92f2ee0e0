/*
 * Exposes the filtered backup-object report as a service, handing the filter unchanged to
 * TapeBackupDataMiningDao and returning its total count and page of rows.
 */
package com.company.product.services.tape.backup.mining;

import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.ListResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TapeBackupDataMiningService {

    @Autowired
    TapeBackupDataMiningDao tapeBackupDataMiningDao;

    public ListResult getBackupObjectsByFilterCriteria(Filter filter) {
        return tapeBackupDataMiningDao.getTapeBackupObjectByFilterCriteria(filter);
    }

}
