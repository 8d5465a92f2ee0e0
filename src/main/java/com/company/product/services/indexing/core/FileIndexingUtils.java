/*
 * Builds the on-disk layout of index data under the indexing root: one folder per repository, a
 * subfolder per backup object inside it, and each index kept as "<index uuid>.zip". For repository
 * "r1" and object "o1" the data folder is root/r1/o1.
 */
package com.company.product.services.indexing.core;

import com.company.product.services.core.annotations.N;

import java.io.File;

public class FileIndexingUtils {

	public static File getDataFolderForBackupObject(File fileIndexingFolder, String backupRepositoryUuid, String backupObjectUuid) {		
		return new File(fileIndexingFolder, generateFileIndexingFolderSubPath(backupRepositoryUuid, backupObjectUuid));
	}
	
	public static File getDataFolderForBackupRepository(File fileIndexingFolder, String backupRepositoryUuid) {		
		return new File(fileIndexingFolder, generateFileIndexingFolderSubPath(backupRepositoryUuid, null));
	}
	
	public static File generateFileIndexingIndexArchiveFile(File indexFolder, String indexUuid) {		
		return new File(indexFolder, indexUuid + ".zip");
	}
	
	private static String generateFileIndexingFolderSubPath(String backupRepositoryUuid, @N String backupObjectUuid) {		
		// A null object uuid yields "r1/" so the same helper gives the repository folder, and File
		// drops the trailing slash.
		return backupRepositoryUuid + "/" + (backupObjectUuid == null ? "" : backupObjectUuid);
	}

	
}
