/*
 * Names the tenant folder "file-indexing-data", the same folder FileIndexingService registers for
 * its index archives, so the inherited migration logic moves that data.
 */
package com.company.product.services.indexing.core;

import com.company.product.services.util.maintenance.core.interfaces.AbstractTenantFolderMigration;

import org.springframework.stereotype.Service;

/**
 * Сервис миграции папки с данными индексирования файлов
 */
@Service
public class FileIndexingMigrationService extends AbstractTenantFolderMigration {

	@Override
	protected String getFolderName() {
		return "file-indexing-data";
	}

	@Override
	public String getModuleName() {
		return "file-indexing-data-settings";
	}

}
