/*
 * Migration step that copies the default footer logo image from the bundled web application into
 * the user data branding folder, wrapping any failure in CustomChangeException.
 */
package com.company.product.updater.updates.v10_5;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.io.File;

import liquibase.database.Database;
import liquibase.exception.CustomChangeException;

import org.apache.commons.io.FileUtils;

public class CopyBrandingFooterLogo extends AbstractCustomTaskChange {

    /**
     * These paths are relative, so java.io.File resolves them against the process working
     * directory.
     */
    private static final String PATH_USERDATA = "userdata";
    private static final String PATH_WEBAPP = "tomcat/webapp/default";
    private static final String PATH_BRANDING = "branding";

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            log("Facelift update: start copy default branding footer logo.");
            String sourceLogoPath = PATH_WEBAPP + "/img/branding/footer-logo.png";
            File targetFolder = FileUtils.getFile(PATH_USERDATA, PATH_BRANDING);
            File source = new File(sourceLogoPath);
            // The target keeps the source file name, giving userdata/branding/footer-logo.png.
            File target = new File(targetFolder, source.getName());
            FileUtils.copyFile(source, target);
            log("Facelift update: the branding footer logo has been copied to user data branding.");
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

}
