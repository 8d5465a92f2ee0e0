/*
 * Removes SHA1 cipher suites from the Linux and Windows Tomcat server configuration files, using
 * removal helpers inherited from UpdateCiphersInTomcatConfigXml. The file paths are relative to
 * the process working directory.
 */
package com.company.product.updater.updates.v7_0;

import com.company.product.updater.updates.core.UpdateCiphersInTomcatConfigXml;

import java.io.File;

import liquibase.database.Database;
import liquibase.exception.CustomChangeException;

public class RemoveSha1CiphersFromTomcatConfigXml extends UpdateCiphersInTomcatConfigXml
{
    @Override
    public void execute(Database database) throws CustomChangeException
    {
        try
        {
            log("looking for SHA1 ciphers.");

            File xmlConfigFile = new File("tomcat/conf/server-linux.xml");
            // The pattern matches one comma-terminated entry ending in "_SHA". In
            // "A_SHA,B_SHA256," only "A_SHA," matches, because "B_SHA256" does not end with
            // "_SHA".
            removeFromLinuxConfig(xmlConfigFile, "((?!,).)*_SHA,");

            xmlConfigFile = new File("tomcat/conf/server-windows.xml");
            // The Windows list uses colon separators and hyphenated names, so "AES128-SHA:"
            // matches while "AES128-SHA256:" does not.
            removeFromWindowsConfig(xmlConfigFile, "((?!:).)*-SHA:");

            log("done.");
        }
        catch (Exception e)
        {
            throw new CustomChangeException(e);
        }
    }
}
