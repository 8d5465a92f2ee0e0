package com.company.product.services.util.storage.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.events.StorageFolderCreateFailedEvent;
import com.company.product.services.util.storage.core.events.StorageFolderCreatedEvent;
import com.company.product.services.util.storage.core.model.LocalFolderInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class StorageFolderService {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * LOCK guards the folders registry. FOLDER_CREATE_LOCK serializes directory creation, so
     * registry lookups are not blocked behind a slow mkdirs.
     */
    private static final Object LOCK = new Object();
    private static final Object FOLDER_CREATE_LOCK = new Object();

    /**
     * Static, so the registry is shared by every instance and every tenant.
     */
    private static final Map<String, LocalFolderInfo> folders = new HashMap<String, LocalFolderInfo>(5);

    static {
        // Runs once at class load. It empties userdata/temp relative to the working directory, and
        // an IOException is only printed. Afterwards "temp" is registered as shared and transient.
        synchronized (LOCK) {
            /*
             * Clean temporary folder during static initialization.
             */
            File tempDirectory = new File("userdata", "temp");
            if (tempDirectory.exists() && tempDirectory.isDirectory()) {
                try {
                    FileUtils.cleanDirectory(tempDirectory);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            /* register temp folder as transient */
            folders.put("temp", new LocalFolderInfo("temp", false, true));
        }
    }

    /**
     * Registers new local folder to storage system.
     *
     * @param name
     *            unique name of the folder
     * @param perTenant
     *            true means every tenant has its own instance of the folder
     * @param transientFolder
     *            true means files in this folder are transient and not so important
     *
     * @throws StorageFolderServiceException
     */
    public void register(String name, boolean perTenant, boolean transientFolder) throws StorageFolderServiceException {
        synchronized (LOCK) {
            // Duplicate names throw, including "temp", which is always registered first.
            if (folders.containsKey(name)) {
                throw new StorageFolderServiceException(Lang.get("services.storage.cannot.register", name));
            }
            folders.put(name, new LocalFolderInfo(name, perTenant, transientFolder));
        }
    }

    /**
     *
     * Returns local temporary folder.
     *
     * @return temporary folder
     * @throws StorageFolderServiceException
     */
    public File getTempFolder() throws StorageFolderServiceException {
        return getFolder("temp");
    }

    public List<LocalFolderInfo> getFolders() {
        List<LocalFolderInfo> list;
        synchronized (LOCK) {
            Collection<LocalFolderInfo> list2 = folders.values();
            // The values are copied under the lock, so callers can iterate the list without
            // holding it.
            list = new ArrayList<LocalFolderInfo>(list2);
        }
        return list;
    }

    /**
     * Returns existing folder. If the folder is tenant specific, tenant parameter should have a value.
     *
     * @param name
     *            unique name of the folder
     * @param tid
     *            tenant that wants to access the folder
     * @param skipValidation
     *            when it's true, function does not care about folder's existence
     * @return created folder
     * @throws StorageFolderServiceException
     */
    public File getFolder(String name, String tid, boolean skipValidation) throws StorageFolderServiceException {
        return getFolderInternal(name, tid, false, skipValidation);
    }

    /**
     * Returns existing folder. If the folder is tenant specific, tenant parameter should have a value.
     *
     * @param name
     *            unique name of the folder
     * @param tid
     *            tenant that wants to access the folder
     * @return created folder
     * @throws StorageFolderServiceException
     */
    public File getFolder(String name, String tid) throws StorageFolderServiceException {
        return getFolderInternal(name, tid, false, false);
    }

    /**
     * Returns existing folder. If the folder is tenant specific, tenant parameter should have a value.
     *
     * @return created folder
     * @throws StorageFolderServiceException
     */
    public File getFolder(GetFolderRequest request) throws StorageFolderServiceException {
        return getFolderInternal(request.getName(), request.getTid(), request.isSilent(), request.isSkipValidation());
    }

    /**
     * Returns existing folder. Tenant is taken from the default account.
     *
     * @param name
     *            unique name of the folder
     * @return created folder
     * @throws StorageFolderServiceException
     */
    public File getFolder(String name) throws StorageFolderServiceException {
        BasicAccountInfo accountInfo = BasicAccountInfo.create();
        return getFolderInternal(name, accountInfo.getTenantIdentifier(), false, false);
    }

    private File getFolderInternal(String name, String tid, boolean silent, boolean skipValidation) throws StorageFolderServiceException {
        LocalFolderInfo folderInfo;
        synchronized (LOCK) {
            // Only the lookup is locked. Path building and creation run outside LOCK.
            folderInfo = folders.get(name);
        }
        /*
         * Check existence of folder
         */
        if (folderInfo == null) {
            throw new StorageFolderServiceException(Lang.get("services.storage.not.registered", name));
        }
        File targetDir;
        /*
         * If folder is tenant specific, append tenant identifier
         */
        if (folderInfo.perTenant) {
            // Per-tenant folders live under the tenant id. For example, tid "t1" and name "logs"
            // give userdata/tenants/t1/logs.
            targetDir = FileUtils.getFile("userdata", "tenants", tid, name);
        } else {
            targetDir = FileUtils.getFile("userdata", name);
        }
        /*
         * Try to create folder
         */
        if (!skipValidation) {
            if (!targetDir.exists()) {
                synchronized (FOLDER_CREATE_LOCK) {
                    // Checked again under FOLDER_CREATE_LOCK so two threads do not both create the
                    // folder and both fire the created event.
                    if (!targetDir.exists()) {
                        // mkdirs returns false if the directory appeared meanwhile or creation
                        // failed. The created event fires only when this call made it, and the
                        // check below decides failure.
                        if (targetDir.mkdirs()) {
                            fireEvent(silent, new StorageFolderCreatedEvent(name));
                        }
                        /*
                         * Check write/read access
                         */
                        if (!(targetDir.exists() && targetDir.isDirectory() && targetDir.canWrite() && targetDir.canRead())) {
                            /*
                             * Folder does not exist, it's not directory or can't read/write
                             */
                            fireEvent(silent, new StorageFolderCreateFailedEvent(name));
                            throw new StorageFolderServiceException(Lang.get("services.storage.folder.not.ready", targetDir.getAbsolutePath()));
                        }
                    }
                }
            }
        }
        return targetDir;
    }

    private void fireEvent(boolean silent, AbstractEvent event) {
        // Silent mode writes the event text as a plain info log instead of publishing it under the
        // storage-folder source.
        if (silent) {
            alerter.info(event.toString());
        } else {
            alerter.eventInfo(EventConstants.SOURCE.STORAGE_FOLDER, event);
        }
    }

}
