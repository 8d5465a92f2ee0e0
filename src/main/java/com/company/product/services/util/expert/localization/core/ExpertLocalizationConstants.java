/*
 * Shared names, name patterns and folder paths that the localization services use to find module
 * message files and metadata files. Message files sit in each folder of UI_LOCALIZATION_PATHS. The
 * default module's file is named LOCALIZATION_FILE_NAME_DEFAULT, and any other module's file is
 * named from the LOCALIZATION_FILE_NAME pattern. Metadata files are named from the module
 * identifier plus METADATA_FILE_EXTENSION.
 */
package com.company.product.services.util.expert.localization.core;

import com.company.product.utils.CollectionUtils;

import java.util.List;

public class ExpertLocalizationConstants {

    public static String METADATA_FILE_EXTENSION = ".txt";
    /**
     * Evaluates to "metadata.txt" when the class loads.
     */
    public static String METADATA_FILE_NAME_FOR_EXPORT = "metadata" + METADATA_FILE_EXTENSION;
    public static String DEFAULT_MODULE_IDENTIFIER = "2C9B709187A7B6E40187A7B6E4DF0000";
    public static String DEFAULT_LOCALE = "en_US";

    public static final long MINIMUM_LOCAL_DISK_FREE_SPACE_MB = 10;
    public static final String LOCALIZATION_BUNDLE_PREFIX = "localization bundle";
    /**
     * A MessageFormat-style pattern with three arguments, {0}, {1} and {2}, which callers fill in.
     */
    public static final String LOCALIZATION_BUNDLE_EXPORT_NAME = "localization bundle {0} for {1} ({2})";

    public static final String UI_LOCALIZATION_FILE_NAME = "messages";
    /**
     * Evaluates to "messages_en_US.js", the name the default module's file has in every UI folder.
     */
    public static final String LOCALIZATION_FILE_NAME_DEFAULT = "messages_" + DEFAULT_LOCALE + ".js";
    /**
     * MessageFormat fills this with the locale first and then the identifier, so locale de_DE and
     * identifier ABC give "messages_de_DE_ABC.js".
     */
    public static final String LOCALIZATION_FILE_NAME = "messages_{0}_{1}.js";
    /**
     * Text pieces that mark where a message file's JavaScript wrapper opens and closes.
     */
    public static final String JAVASCRIPT_START = "Ext.apply(Lang";
    public static final String JAVASCRIPT_END = "});";
    public static final String JAVASCRIPT_END2 = ");";

    /**
     * An ordered list of folders, relative to the web app, where each folder holds one message
     * file per module. The file service walks this list in order to create, rename, delete and
     * list module files, so any folder added here is expected to hold a file for every module.
     */
    public static final List<String> UI_LOCALIZATION_PATHS
            = CollectionUtils
            .arl(
                    "/js/app/localization",
                    "/js/app/hypervisors/vmware/localization",
                    "/js/app/hypervisors/aws/localization",
                    "/js/app/hypervisors/hyperv/localization",
                    "/js/app/hypervisors/physical/localization",
                    "/js/app/hypervisors/nutanix/localization",
                    "/js/app/hypervisors/office365/localization",
                    "/js/app/hypervisors/oraclerman/localization",
                    "/js/app/hypervisors/hpe/localization",
                    "/js/app/hypervisors/vcloud/localization",
                    "/js/app/hypervisors/nas/localization",
                    "/js/app/hypervisors/azure/localization",
                    "/js/app/hypervisors/wasabi/localization",
                    "/js/app/hypervisors/backblaze/localization",
                    "/js/app/hypervisors/s3compatible/localization"
            );

    public enum FILE_TYPE {
        JAVASCRIPT, JAVA_PROPERTIES
    }
}
