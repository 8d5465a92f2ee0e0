package com.company.product.services.sslcertificate.core.operation;

import com.company.product.PlatformConstants;
import com.company.product.bootstrap.Bootstrap;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.core.MspConnectionService;
import com.company.product.services.msp.msp.core.call.MSPConnectionRequest;
import com.company.product.services.sslcertificate.core.SslCertificateService;
import com.company.product.services.sslcertificate.core.SslCertificateServiceException;
import com.company.product.services.sslcertificate.core.call.GetSslCertificateResponse;
import com.company.product.services.sslcertificate.core.call.InstallSslCertificateRequest;
import com.company.product.services.sslcertificate.core.dto.InstallState;
import com.company.product.services.sslcertificate.core.event.SslCertificateExpiredAlarm;
import com.company.product.services.sslcertificate.core.event.SslCertificateExpiresAlarm;
import com.company.product.services.sslcertificate.core.event.SslIntermediateCertificateExpiredAlarm;
import com.company.product.services.sslcertificate.core.event.SslIntermediateCertificateExpiresAlarm;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.web.WebUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.regex.Matcher;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Operation class that is ultimately responsible for installing SSL.
 */
@Component
public class InstallSslCertificateOperation {

  @Qualifier("AlerterMain")
  protected final Alerter alerter;
  private final SslCertificateService sslCertificateService;
  private final GenericResolver gr;
  private final MspConnectionService mspConnectionService;

  private static final String SSL_PASSWORD_KEY = "SSLPassword";
  private static final String SSL_INTERMEDIATE_CERT_KEY = "SSLCertificateChainFile";
  private static final String BACKUP_FILE_EXTENSION = ".bk";

  /**
   * Shared by every instance and guarded by STATE_LOCK, so at most one install is RUNNING at a
   * time.
   */
  private static final InstallState INSTALL_STATE = new InstallState();
  private static final Object STATE_LOCK = new Object();

  /**
   * Validates and installs the uploaded key and certificates, logs them, restarts the MSP
   * connection and clears the expiry alarms. Any failure is rethrown wrapped in
   * SslCertificateServiceException and recorded as FAILED with a reason.
   */
  public void run(InstallSslCertificateRequest request)
      throws SslCertificateServiceException {

    // set initial install SSL state
    String failureReason = null;
    boolean started = false;
    try {

      // The check and the switch to RUNNING share one lock, so two concurrent calls cannot both
      // start.
      synchronized (STATE_LOCK) {

        // ensure it is valid to create/update installation
        ensureValidStateForCreate();

        updateState(InstallState.STATE.RUNNING, null);
        started = true;
      }

      // do some checks
      assertValidParameters(request);

      // Both paths overwrite the live certificate files. The APR path uses the PEM files directly;
      // the other rebuilds a keystore from them.
      boolean isUsingApr = WebUtils.isUsingApr();
      if (isUsingApr) {
        installForApr(request);
      } else {
        installForNonApr(request);
      }

      // report the newly installed certificate
      GetSslCertificateResponse response = sslCertificateService.getCurrentSslCertificate();
      alerter.l7info("sslcertificate.certificate.install.msg", new Object[]{response.toString()});
      if (request.getIntermediateCertificateFile() != null) {
        response = sslCertificateService.getCurrentSslIntermediateCertificate();
        alerter.l7info("sslcertificate.intermediate.certificate.install.msg", new Object[]{response.toString()});
      }

      // SSL successfully installed, restart the MSP connection and clear alarms
      mspConnectionService.restart(new MSPConnectionRequest().setCertificateChanged(true));
      // Reached only after a successful install, so expiry alarms stay raised when installation
      // fails.
      alerter.dismissAlarmsWithName(SslCertificateExpiresAlarm.class,
          SslCertificateExpiredAlarm.class,
          SslIntermediateCertificateExpiresAlarm.class,
          SslIntermediateCertificateExpiredAlarm.class);

    } catch (Throwable t) {
      // Set here, before finally runs, so finally can tell a failure from a success.
      failureReason = getDescription(t);
      throw new SslCertificateServiceException(t);
    } finally {
      // a failure reason means the installation failed
      InstallState.STATE state;
      if (failureReason != null) {
        state = InstallState.STATE.FAILED;
      } else {
        state = InstallState.STATE.SUCCEEDED;
      }

      // Cleanup the uploaded files
      if (request.getPrivateKeyFile() != null) {
        FileUtils.deleteQuietly(request.getPrivateKeyFile());
      }
      if (request.getCertificateFile() != null) {
        FileUtils.deleteQuietly(request.getCertificateFile());
      }
      if (request.getIntermediateCertificateFile() != null) {
        FileUtils.deleteQuietly(request.getIntermediateCertificateFile());
      }
      // Removes every .bk file in tomcat/cert, so backups last only until the run ends.
      // A call that never reached RUNNING leaves the backups and state of the running install alone.
      if (started) {
        cleanupBackupFiles();

        // record the final state of the installation
        updateState(state, failureReason);
      }
    }
  }

  /**
   * State and reason are replaced together; passing null clears the reason left by an earlier
   * failure.
   */
  public void updateState(InstallState.STATE state, @N String failureReason) {
    synchronized (STATE_LOCK) {
      INSTALL_STATE.setState(state).setFailureReason(failureReason);
    }
  }

  public InstallState getState() {
    synchronized (STATE_LOCK) {
      return INSTALL_STATE;
    }
  }

  /**
   * Only a finished install is reset to ABSENT, and a RUNNING one is left as it is. Taking the
   * lock again in updateState is allowed because Java monitors are reentrant.
   */
  public void dismissState() {
    synchronized (STATE_LOCK) {
      if (INSTALL_STATE.getState().isTerminal()) {
        updateState(InstallState.STATE.ABSENT, null);
      }
    }
  }

  /**
   * Order matters. The key and certificates are checked for readability before expiry, because
   * isExpiredCertificate returns false on an unreadable file. The password and the key pair match
   * are checked last.
   */
  private void assertValidParameters(InstallSslCertificateRequest request) throws SslCertificateServiceException {
    // With no password this checks the key file on its own, so a wrong password gets its own
    // message further down.
    boolean valid = checkPrivateKey(request.getPrivateKeyFile(), null);
    if (!valid) {
      throw new SslCertificateServiceException(
          Lang.get("sslcertificate.install.invalid.private.key.file", new Object[0]));
    }

    valid = checkCertificate(request.getCertificateFile());
    if (!valid) {
      throw new SslCertificateServiceException(
          Lang.get("sslcertificate.install.invalid.certificate.file", new Object[0]));
    }

    boolean expired = isExpiredCertificate(request.getCertificateFile());
    if (expired) {
      throw new SslCertificateServiceException(Lang.get("sslcertificate.install.expired.certificate", new Object[0]));
    }

    if (request.getIntermediateCertificateFile() != null) {
      valid = checkCertificate(request.getIntermediateCertificateFile());
      if (!valid) {
        throw new SslCertificateServiceException(
            Lang.get("sslcertificate.install.invalid.intermediate.certificate.file", new Object[0]));
      }

      expired = isExpiredCertificate(request.getIntermediateCertificateFile());
      if (expired) {
        throw new SslCertificateServiceException(Lang.get("sslcertificate.install.expired.intermediate.certificate", new Object[0]));
      }
    }

    valid = checkPrivateKey(request.getPrivateKeyFile(), request.getPrivateKeyPassword());
    if (!valid) {
      throw new SslCertificateServiceException(
          Lang.get("sslcertificate.install.invalid.private.key.password", new Object[0]));
    }

    valid = checkCertificateAndPrivateKeyMatch(request.getCertificateFile(), request.getPrivateKeyFile(),
        request.getPrivateKeyPassword());
    if (!valid) {
      throw new SslCertificateServiceException(
          Lang.get("sslcertificate.install.not.match.public.private.key", new Object[0]));
    }
  }

  private void installForApr(InstallSslCertificateRequest request) throws IOException {
    // -------------
    // it is extremely important this section is robust against failure; the
    // SSL certificates are being overwritten so either the new installation
    // must succeed or the original files must be restored
    String sslCertPath = PlatformConstants.CERT_SERVER[0];
    String sslCertKeyPath = PlatformConstants.CERT_SERVER_PRIVATE[0];
    // An empty password is treated the same as no password.
    String sslCertKeyPass = StringUtils.isEmpty(request.getPrivateKeyPassword()) ? null : request
        .getPrivateKeyPassword();
    String sslCaCertPath = request.getIntermediateCertificateFile() == null ? null : PlatformConstants.CERT_SERVER_CA[0];
    String sslCaCertPathRelative = request.getIntermediateCertificateFile() == null ? null : PlatformConstants.CERT_SERVER_CA_RELATIVE[0];


    // backup the existing files
    backupCertificates(sslCertKeyPath, sslCertPath, sslCaCertPath);
    try {
      // copy the private key into its desired location as PEM
      CertificateUtils.copyPrivateKeyFileAsPem(request.getPrivateKeyFile(), new File(sslCertKeyPath), sslCertKeyPass);
      // copy the file into its desired location
      CertificateUtils.copyCertificateFileAsPem(request.getCertificateFile(), new File(sslCertPath));

      if (sslCaCertPath != null) {
        // copy the file into its desired location
        CertificateUtils.copyCertificateFileAsPem(request.getIntermediateCertificateFile(), new File(sslCaCertPath));
      }

      // A failed copy or connector replacement restores the backups, and the original exception is
      // rethrown after restoring.
      Bootstrap.getCatalina().replaceAprSecureConnector(sslCertKeyPass, sslCaCertPath != null ? PlatformConstants.CERT_SERVER_CA_RELATIVE[0] : null);
    } catch (Throwable t) {
      // the certificates could not be installed, restore the previous certificates
      restoreCertificates(sslCertKeyPath, sslCertPath, sslCaCertPath);
      throw t;
    }

    // Without an intermediate, a chain file left by an earlier install is removed once the new
    // connector is up.
    if (sslCaCertPath == null) {
      // delete if are not using intermediate cert.
      File file = new File(PlatformConstants.CERT_SERVER_CA[0]);
      FileUtils.deleteQuietly(file);
    }

    // now update server-windows.xml to reflect latest SSL changes
    updateConfig(new File("tomcat/conf/server-windows.xml"), SSL_PASSWORD_KEY, (sslCertKeyPass == null) ? "" : sslCertKeyPass);
    updateConfig(new File("tomcat/conf/server-windows.xml"), SSL_INTERMEDIATE_CERT_KEY, sslCaCertPathRelative);
  }

  private void installForNonApr(InstallSslCertificateRequest request) throws IOException {
    // -------------
    // it is extremely important this section is robust against failure; the
    // SSL certificates are being overwritten so either the new installation
    // must succeed or the original files must be restored
    String sslCertPath = PlatformConstants.CERT_SERVER[0];
    String sslCertKeyPath = PlatformConstants.CERT_SERVER_PRIVATE[0];
    String keystorePath = PlatformConstants.CERT_KEYSTORE[0];
    String sslCertKeyPass = StringUtils.isEmpty(request.getPrivateKeyPassword()) ? null : request
        .getPrivateKeyPassword();
    final String sslCaCertPath = request.getIntermediateCertificateFile() == null ? null : PlatformConstants.CERT_SERVER_CA[0];

    // backup the existing files
    backupCertificates(keystorePath, sslCertKeyPath, sslCertPath, sslCaCertPath);
    try {
      // copy the private key into its desired location as PEM
      CertificateUtils.copyPrivateKeyFileAsPem(request.getPrivateKeyFile(), new File(sslCertKeyPath), sslCertKeyPass);
      // copy the file into its desired location
      CertificateUtils.copyCertificateFileAsPem(request.getCertificateFile(), new File(sslCertPath));

      if (sslCaCertPath != null) {
        // copy the file into its desired location
        CertificateUtils.copyCertificateFileAsPem(request.getIntermediateCertificateFile(), new File(sslCaCertPath));
      }

      // create a new keystore file from the copied files
      CertificateUtils.createKeyStoreWith(
          "tomcat", "<KEYSTORE_PASSWORD>",
          keystorePath, sslCertPath, sslCertKeyPath, sslCertKeyPass, sslCaCertPath);

      Bootstrap.getCatalina().replaceSecureConnector();
    } catch (Throwable t) {
      // the certificates could not be installed, restore the previous keystore and files
      restoreCertificates(keystorePath, sslCertKeyPath, sslCertPath, sslCaCertPath);
      throw t;
    }

    if (sslCaCertPath == null) {
      // delete if are not using intermediate cert.
      File file = new File(PlatformConstants.CERT_SERVER_CA[0]);
      FileUtils.deleteQuietly(file);
    }
  }

  // makes sure no other installation is running
  private void ensureValidStateForCreate() throws SslCertificateServiceException {
    // if in running state, then throw an exception
    if (InstallState.STATE.RUNNING.equals(INSTALL_STATE.getState())) {
      // FAILED and SUCCEEDED both let a new install start.
      String message = Lang.get("sslcertificate.install.already.running", new Object[0]);
      throw new SslCertificateServiceException(message);
    }
  }

  /**
   * Rewrites one attribute of the Tomcat XML as plain text. If key= is found, every key="..." is
   * set to the new value, or removed when the value is null. Otherwise a non-null value is
   * inserted after each SSLEnabled="true". A missing, unreadable or unwritable file is left
   * untouched. Read or write errors are only reported, so the install still succeeds.
   */
  private void updateConfig(File xmlConfig, String key, String value) {
    if (xmlConfig.exists() && xmlConfig.canRead() && xmlConfig.canWrite()) {
      try {
        // first read the XML configuration of Tomcat
        String sourceConfig = FileUtils.readFileToString(xmlConfig, Charset.defaultCharset());
        String token = key + "=";
        int start = sourceConfig.indexOf(token);
        if (start > 0) {
          // replace or remove previous value
          String from = key + "=\"[^\"]*\"";
          String to = value == null ? "" : key + "=\"" + StringEscapeUtils.escapeXml10(value) + "\"";
          // quoteReplacement makes $ and \ in the value literal instead of group references.
          String resultConfig = sourceConfig.replaceAll(from, Matcher.quoteReplacement(to));
          FileUtils.writeStringToFile(xmlConfig, resultConfig, Charset.defaultCharset());
          if (value != null) {
            alerter.l7info("sslcertificate.update.tomcat.configuration.replaced.key",
                new Object[]{key, xmlConfig.getAbsolutePath()});
          } else {
            alerter.l7info("sslcertificate.update.tomcat.configuration.removed.key",
                new Object[]{key, xmlConfig.getAbsolutePath()});
          }
        } else if (value != null) {
          // find socket connector definition and add new value
          String from = "SSLEnabled=\"true\"";
          // The trailing space keeps the next attribute separated.
          String to = "SSLEnabled=\"true\" " + key + "=\"" + StringEscapeUtils.escapeXml10(value) + "\" ";
          String resultConfig = sourceConfig.replaceAll(from, Matcher.quoteReplacement(to));
          FileUtils.writeStringToFile(xmlConfig, resultConfig, Charset.defaultCharset());
          alerter.l7info("sslcertificate.update.tomcat.configuration.added.key",
              new Object[]{key, xmlConfig.getAbsolutePath()});
        }
      } catch (IOException e) {
        alerter.error(e);
      }
    }
  }

  /**
   * Copies each path P to P.bk. A null path is skipped, and failures are ignored because the file
   * may not exist yet.
   */
  private void backupCertificates(String... filePaths) {
    for (String filePath : filePaths) {
      if (filePath != null) {
        try {
          FileUtils.copyFile(new File(filePath), new File(filePath
              + BACKUP_FILE_EXTENSION));
        } catch (Throwable t) {
          // do nothing, the certificate file might not be present
        }
      }
    }
  }

  /**
   * Copies P.bk back over P, and a missing backup leaves P unchanged. Errors are swallowed, so
   * callers rethrow their own exception afterwards.
   */
  private void restoreCertificates(String... filePaths) throws IOException {
    for (String filePath : filePaths) {
      if (filePath != null) {
        try {
          FileUtils.copyFile(new File(filePath
              + BACKUP_FILE_EXTENSION), new File(filePath));
        } catch (Throwable t) {
          // do nothing, the backup file might not be present
        }
      }
    }
  }

  private void cleanupBackupFiles() {
    try {
      File folder = new File("tomcat/cert");
      // listFiles returns null when the folder is absent; the resulting exception is caught and
      // reported like any other.
      File[] fList = folder.listFiles();

      for (File f : fList) {
        if (f.getName().endsWith(BACKUP_FILE_EXTENSION)) {
          f.delete();
        }
      }
    } catch (Throwable t) {
      alerter.error(t);
    }

  }

  /**
   * With a null password this is true whenever reading does not throw. With a non-empty password
   * the key must be read and flagged as encrypted. For example, password x on an unencrypted key
   * gives false. An empty password needs a readable key but not an encrypted one.
   */
  private boolean checkPrivateKey(File file, @N String privatePassword) {
    try {
      // Its first element is read after the call as the encrypted flag, starting from false.
      Boolean[] isEncrypted = new Boolean[]{Boolean.FALSE};
      PrivateKey result = CertificateUtils.readPrivateKey(file, privatePassword, isEncrypted);
      // the key must be readable unless no password was given
      return ((result != null || privatePassword == null)
          // and a given password requires an encrypted key
          && (isEncrypted[0] || !StringUtils.isNotEmpty(privatePassword)));
    } catch (Exception e) {
      alerter.error(e);
      return false;
    }
  }

  private boolean checkCertificate(File file) {
    try {
      CertificateUtils.readCertificate(file);
      return true;
    } catch (Exception e) {
      // error occurs when the format of certificate is invalid
      alerter.error(e);
      return false;
    }
  }

  /**
   * Compares notAfter with the current time. A file that cannot be read counts as not expired, so
   * callers check readability first.
   */
  private boolean isExpiredCertificate(File file) {
    try {
      X509Certificate cert = CertificateUtils.readCertificate(file);

      // check if the certificate has expired
      Date expireDate = cert.getNotAfter();
      return expireDate.before(new Date());
    } catch (Exception e) {
      alerter.error(e);
      return false;
    }
  }

  private boolean checkCertificateAndPrivateKeyMatch(File certificateFile, File privateKeyFile,
                                                     @N String privatePassword) {
    try {
      X509Certificate cert = CertificateUtils.readCertificate(certificateFile);
      PublicKey publicKey = cert.getPublicKey();
      PrivateKey privateKey = CertificateUtils.readPrivateKey(privateKeyFile, privatePassword);
      return CertificateUtils.checkPublicAndPrivateKeysMatch(publicKey, privateKey);
    } catch (Exception e) {
      // error occurs when either file has a wrong format
      alerter.error(e);
      return false;
    }
  }

  /**
   * Our own exceptions give only their message, or "N/A" when it is null. Anything else is
   * described in full from the outer throwable, not the root cause.
   */
  private String getDescription(Throwable throwable) {
    Throwable rc = Utils.getRootCause(throwable);
    String failureReason;

    // use only the message of our own exceptions, otherwise a full description
    if (rc instanceof SslCertificateServiceException) {
      failureReason = rc.getMessage() != null ? rc.getMessage() : "N/A";
    } else {
      failureReason = Utils.getDescription(throwable);
    }
    return failureReason;
  }

  public InstallSslCertificateOperation(@Qualifier("AlerterMain") Alerter alerter,
                                        SslCertificateService sslCertificateService,
                                        GenericResolver gr,
                                        MspConnectionService mspConnectionService) {
    this.alerter = alerter;
    this.sslCertificateService = sslCertificateService;
    this.gr = gr;
    this.mspConnectionService = mspConnectionService;
  }
}
