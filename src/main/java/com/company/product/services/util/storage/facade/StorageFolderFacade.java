/*
 * Remote lookup that turns a request path into a file inside one of two storage folders, for png,
 * jpg and gif names only. getFileByPath picks the folder from the marker segment the path
 * contains. getImageFile keeps only the final file name of the path and resolves it against the
 * folder returned by the storage folder service. Any other path or extension gives null, and any
 * failure is wrapped in StorageFolderManagementException.
 */
package com.company.product.services.util.storage.facade;

import com.company.product.api.services.util.storage.StorageFolderManagement;
import com.company.product.api.services.util.storage.StorageFolderManagementException;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;

import java.io.File;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.core.config.plugins.validation.constraints.Required;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(StorageFolderManagement.class)
public class StorageFolderFacade implements StorageFolderManagement {

    @Autowired
    @Required
    private StorageFolderService storageFolderService;

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_TENANTS")
    @Override
    public File getFileByPath(String path) throws StorageFolderManagementException {
        try {
            File targetFile = null;
            // A path holding both markers goes to screenshot-data, because that test runs first; a
            // path holding neither returns null.
            if (path.contains("/screenshot-data/")) {
                targetFile = getImageFile("screenshot-data", path);
            } else if (path.contains("/tenant-data/")) {
                targetFile = getImageFile("tenant-data", path);
            }
            return targetFile;
        } catch (Throwable t) {
            throw new StorageFolderManagementException(t);
        }
    }

    private File getImageFile(String localFolderName, String path) throws StorageFolderServiceException {
        // Lower-casing with the root locale makes the extension test case-insensitive:
        // '/a/screenshot-data/b/Shot.PNG' gives 'png' and name 'Shot.PNG', resolved as
        // screenshot-data folder plus 'Shot.PNG', so directory 'b' is dropped.
        String fileExtension = FilenameUtils.getExtension(path).toLowerCase(Locale.ROOT);
        String fileName = FilenameUtils.getName(path);
        File targetFile = null;
        if (fileExtension.equals("png") || (fileExtension.equals("jpg")) || (fileExtension.equals("gif"))) {
            File folder = storageFolderService.getFolder(localFolderName);
            targetFile = new File(folder, fileName);
        }
        return targetFile;
    }

}
