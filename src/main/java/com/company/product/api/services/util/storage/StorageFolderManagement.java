/*
 * Declares one call that turns a path string into a File, or throws
 * StorageFolderManagementException.
 */
package com.company.product.api.services.util.storage;

import java.io.File;

/**
 * Remote API of StorageFolderFacade; the facade implements it.
 */
public interface StorageFolderManagement {

    File getFileByPath(String path) throws StorageFolderManagementException;
}
