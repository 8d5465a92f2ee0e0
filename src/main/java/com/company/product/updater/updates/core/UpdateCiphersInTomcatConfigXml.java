/*
 * Edits the cipher list attribute of a Tomcat XML config file in place, either replacing the whole
 * value or removing regex matches inside it. The public helpers only choose the attribute:
 * ciphers=" for the Linux config and SSLCipherSuite=" for the Windows one. Every helper ends in
 * patchConfig, which reads the file, finds the first such attribute, rewrites it and writes the
 * file back in the platform default charset.
 */
package com.company.product.updater.updates.core;

import com.company.product.services.core.annotations.N;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;

public abstract class UpdateCiphersInTomcatConfigXml extends AbstractCustomTaskChange {

  private static final String CIPHERS_LINUX   = "ciphers=\"";
  private static final String CIPHERS_WINDOWS = "SSLCipherSuite=\"";

  protected void removeFromLinuxConfig(File xmlConfig, String regex) {
    removeFromConfig(xmlConfig, CIPHERS_LINUX, regex);
  }

  protected void removeFromLinuxConfig(File xmlConfig, String regex, String replacement) {
    removeFromConfig(xmlConfig, CIPHERS_LINUX, regex, replacement);
  }

  protected void removeFromWindowsConfig(File xmlConfig, String regex) {
    removeFromConfig(xmlConfig, CIPHERS_WINDOWS, regex);
  }

  protected void patchLinuxConfig(File xmlConfig, String newCiphers) {
    patchConfig(xmlConfig, CIPHERS_LINUX, null, newCiphers);
  }

  protected void patchWindowsConfig(File xmlConfig, String newCiphers) {
    patchConfig(xmlConfig, CIPHERS_WINDOWS, null, newCiphers);
  }

  private void removeFromConfig(File xmlConfig, String startToken, String regexToRemove) {
    patchConfig(xmlConfig, startToken, regexToRemove, "");
  }

  private void removeFromConfig(File xmlConfig, String startToken, String regexToRemove, String replacement) {
    patchConfig(xmlConfig, startToken, regexToRemove, replacement);
  }

  /**
   * A null regex replaces the whole value with replacement. Otherwise replaceAll runs only on the
   * slice from the token to its closing quote, so ciphers="A,B" with regex ",B" and "" becomes
   * ciphers="A". A file that is missing, unreadable or unwritable is skipped without a log line,
   * and IO errors are printed rather than thrown.
   */
  protected void patchConfig(File xmlConfig, String startToken, @N String regexToPatch, String replacement) {
    if (xmlConfig.exists() && xmlConfig.canRead() && xmlConfig.canWrite()) {
      try {
        String sourceConfig = FileUtils.readFileToString(xmlConfig, Charset.defaultCharset());
        int start = sourceConfig.indexOf(startToken);
        // The search for the closing quote starts one character past the end of the token.
        int finish = (start > 0) ? sourceConfig.indexOf("\"", start + startToken.length() + 1) : -1;
        if ((start > 0) && (finish > 0) && (finish > start)) {
          String sourceString = sourceConfig.substring(start, finish + 1);
          String resultString = (regexToPatch == null) ? (startToken + replacement + "\"") : sourceString.replaceAll(regexToPatch, replacement);
          // String.replace swaps every occurrence of the slice anywhere in the file, not only the
          // first one.
          String resultConfig = sourceConfig.replace(sourceString, resultString);
          FileUtils.writeStringToFile(xmlConfig, resultConfig, Charset.defaultCharset());
          log(xmlConfig.getName() + ": source: " + sourceString + ", result: " + resultString);
        } else {
          log("cannot find the cipher token.");
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
