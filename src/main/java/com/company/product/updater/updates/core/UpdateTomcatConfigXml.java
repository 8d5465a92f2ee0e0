/*
 * Makes a literal text substitution in a Tomcat XML config file, writes the result back in the
 * platform default charset and logs what it did.
 */
package com.company.product.updater.updates.core;

import com.company.product.services.core.annotations.N;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;

public abstract class UpdateTomcatConfigXml extends AbstractCustomTaskChange {

  /**
   * Every occurrence of from is replaced. Nothing is written when from is absent or when a
   * non-empty skipIfPresent already appears in the file, so running it again does not apply the
   * change twice. Missing, unreadable or unwritable files are ignored, and IO errors are printed
   * rather than thrown.
   */
  protected void replaceString(File xmlConfig, String from, String to, @N String skipIfPresent) {
    if (xmlConfig.exists() && xmlConfig.canRead() && xmlConfig.canWrite()) {
      try {
        String sourceConfig = FileUtils.readFileToString(xmlConfig, Charset.defaultCharset());
        int start = sourceConfig.indexOf(from);
        if (start > 0) {
          if ((skipIfPresent != null) && !skipIfPresent.isEmpty() && (sourceConfig.indexOf(skipIfPresent) > 0)) {
            log("skipping replacement, as \"" + skipIfPresent + "\" is present already.");
          } else {
            String resultConfig = sourceConfig.replace(from, to);
            FileUtils.writeStringToFile(xmlConfig, resultConfig, Charset.defaultCharset());
            log("replaced \"" + from + "\" with \"" + to + "\" in " + xmlConfig.getAbsolutePath());
          }
        } else {
          log("cannot find the " + from + " token.");
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
