/*
 * Liquibase change that strips five cipher suites from the ciphers attribute of
 * tomcat/conf/server-linux.xml, resolved against the working directory; the Windows config is left
 * alone.
 */
package com.company.product.updater.updates.v10_11;

import com.company.product.updater.updates.core.UpdateCiphersInTomcatConfigXml;

import java.io.File;

import liquibase.database.Database;
import liquibase.exception.CustomChangeException;

public class UpdateCiphersInTomcatConfigXml2024 extends UpdateCiphersInTomcatConfigXml {

  /**
   * Applied as a regex, so it matches only when these names appear adjacent and in exactly this
   * order. The leading comma keeps the preceding list intact.
   */
  public static final String LINUX_WEAK_CIPHERS_REGEX = ",ECDHE-ECDSA-CHACHA20-POLY1305,ECDHE-RSA-CHACHA20-POLY1305,DHE-RSA-AES128-GCM-SHA256,DHE-RSA-AES256-GCM-SHA384,DHE-RSA-CHACHA20-POLY1305";

  @Override
  public void execute(Database database) throws CustomChangeException {
    try {
      log("Updating Apache Tomcat Linux ciphers based on 04-2024 recommendations.");
      // If the file is missing or not writable, patchConfig does nothing, and this still logs
      // done.
      removeFromLinuxConfig(new File("tomcat/conf/server-linux.xml"), LINUX_WEAK_CIPHERS_REGEX);
      log("done.");
    } catch (Exception e) {
      throw new CustomChangeException(e);
    }
  }
}
