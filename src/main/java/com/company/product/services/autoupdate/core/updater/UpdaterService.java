/*
 * Contract for platform updaters: upgrade stages and launches from the given file, cleanup removes
 * staged files, dumpLog keeps the installer log; the keys name written properties entries.
 */
package com.company.product.services.autoupdate.core.updater;

import com.company.product.services.autoupdate.core.AutoUpdateServiceException;

import java.io.File;

public interface UpdaterService {

    public static final String CONFIG_OS_TYPE_KEY = "os.type";
    public static final String CONFIG_SVC_PATH_KEY = "svc.path";
    public static final String CONFIG_EC2_FLAG_KEY = "ec2.flag";
    public static final String CONFIG_SVC_PORT_KEY = "svc.port";

    void upgrade(File updaterFile) throws AutoUpdateServiceException, InterruptedException;

    void cleanup();

    void dumpLog();
}
