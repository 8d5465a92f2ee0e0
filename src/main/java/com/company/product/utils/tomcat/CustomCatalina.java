/*
 * Runs Tomcat in-process. init sets the system properties and the self-signed keystore that the
 * server xml needs, and start then reads that xml. After start, the root web application can be
 * swapped and the TLS connectors reloaded. Both setters must run before init: init reads the
 * settings service, and it reads the company name when it writes a keystore.
 * installCatalinaApplication and the connector methods work only on the first service of the
 * started server.
 */
package com.company.product.utils.tomcat;

import com.company.product.PlatformConstants;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.utils.OsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Catalina;
import org.apache.catalina.startup.Constants;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;
import org.apache.coyote.http11.AbstractHttp11Protocol;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.util.scan.StandardJarScanFilter;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.joda.time.DateTime;

/**
 * The embedded Tomcat. init prepares what tomcat/conf/server-linux.xml (server-windows.xml on
 * Windows) refers to: the system properties webui.port, catalina.workDir and
 * catalina.keystoreFile, and a self-signed keystore (alias "tomcat") when none exists yet. The xml
 * is read by start. The web applications under tomcat/webapp are installed one at a time at the
 * root context, with the product classes taken from the system class loader.
 */
public class CustomCatalina extends Catalina {
    /**
     * Alias of the single key entry written into a new keystore.
     */
    private static final String KEY_ALIAS = "tomcat";
    /**
     * Protects both the private key entry and the keystore file written by
     * createSelfSignedKeystore.
     */
    private static final String KEYSTORE_PASSWORD = "<KEYSTORE_PASSWORD>";

    /**
     * Tomcat's name and path for the root context.
     */
    private static final String ROOT_CONTEXT = "";

    private UserdataSettingsService userdataSettingsService;
    private String companyName;

    public void setUserdataSettingsService(UserdataSettingsService userdataSettingsService) {
        this.userdataSettingsService = userdataSettingsService;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void init() {
        // catalina.base follows catalina.home, so base-relative paths such as
        // conf/server-linux.xml resolve under the install folder. System.setProperty throws
        // NullPointerException when catalina.home is unset.
        System.setProperty("catalina.base", System.getProperty("catalina.home"));
        System.setProperty("catalina.workDir", "work");
        // The settings service must be set before init. A null value here makes setProperty throw
        // NullPointerException.
        System.setProperty("webui.port", userdataSettingsService.getValue("webui.port"));

        File keystore = new File(PlatformConstants.CERT_KEYSTORE[0]);
        System.setProperty("catalina.keystoreFile", keystore.getAbsolutePath());
        try {
            // A keystore is generated only when the file is absent, so a certificate stored there
            // later survives restarts.
            if (!keystore.exists()) {
                createSelfSignedKeystore(keystore);
            }
        } catch (Exception e) {
            // A failure here is only printed and init goes on, leaving the secure connector with
            // no keystore file to read.
            e.printStackTrace();
        }

        // A relative path, which Catalina resolves against catalina.base.
        setConfigFile(OsUtils.isWindows() ? "conf/server-windows.xml" : "conf/server-linux.xml");
        // The server and, through its parent, the web applications load the product's classes from
        // the system class loader.
        setParentClassLoader(ClassLoader.getSystemClassLoader());
        setUseNaming(false);
        // With no shutdown hook, stopping Tomcat is left to the code that owns this instance.
        setUseShutdownHook(false);
    }

    /**
     * Serves tomcat/webapp/&lt;name&gt; at the root context, in place of the application served
     * there before.
     */
    public synchronized void installCatalinaApplication(String name) {
        // Synchronized, so two installs cannot interleave their remove and add steps on the shared
        // host. Needs a loaded server, because getServer is null before load. Only the first
        // service and its host named localhost are used.
        Host host = (Host) getServer().findServices()[0].getContainer().findChild("localhost");

        Container previous = host.findChild(ROOT_CONTEXT);
        // The old context is removed first to free the root path for the new one; removeChild also
        // stops it.
        if (previous != null) {
            host.removeChild(previous);
        }

        Context context = new StandardContext();
        context.setName(ROOT_CONTEXT);
        context.setPath(ROOT_CONTEXT);
        // Resolved against the host's appBase, so name is a folder name there.
        context.setDocBase(name);
        context.setParentClassLoader(ClassLoader.getSystemClassLoader());
        WebappLoader loader = new WebappLoader();
        // Delegation asks the parent (system) loader first, so product classes come from there
        // even if the web application carries its own copies.
        loader.setDelegate(true);
        context.setLoader(loader);
        // jars named in manifest class paths of the libraries need not exist; of the libraries only
        // the tag library (JSTL) is read, as none of them adds servlets or filters
        StandardJarScanner jarScanner = new StandardJarScanner();
        jarScanner.setScanManifest(false);
        StandardJarScanFilter jarScanFilter = new StandardJarScanFilter();
        jarScanFilter.setDefaultPluggabilityScan(false);
        jarScanFilter.setDefaultTldScan(false);
        jarScanFilter.setTldScan("jstl-*.jar");
        jarScanner.setJarScanFilter(jarScanFilter);
        context.setJarScanner(jarScanner);
        // the JSP and default servlets, in place of a conf/web.xml
        context.addLifecycleListener(new Tomcat.DefaultWebXmlListener());
        ContextConfig contextConfig = new ContextConfig();
        // Both listeners are needed. DefaultWebXmlListener only adds servlets, while ContextConfig
        // still parses the application's own WEB-INF/web.xml and annotations.
        contextConfig.setDefaultWebXml(Constants.NoDefaultWebXml);
        context.addLifecycleListener(contextConfig);

        // When the host is already started, addChild starts the context, so the new application is
        // served once this returns.
        host.addChild(context);
    }

    /**
     * Makes the secure connectors read the keystore again, after a new certificate was stored
     * there.
     */
    public void replaceSecureConnector() {
        // Only HTTP/1.1 handlers are reloaded. reloadSslHostConfigs rereads every SSL host
        // configuration of the connector, so a certificate newly written to the keystore is picked
        // up without a restart.
        for (Connector connector : getServer().findServices()[0].findConnectors()) {
            if (connector.getSecure() && connector.getProtocolHandler() instanceof AbstractHttp11Protocol) {
                ((AbstractHttp11Protocol<?>) connector.getProtocolHandler()).reloadSslHostConfigs();
            }
        }
    }

    /**
     * As replaceSecureConnector, for connectors that read PEM files: the private key password and
     * the intermediate certificate file (relative to the Tomcat folder, null for none) are set
     * first.
     */
    public void replaceAprSecureConnector(String keyPass, String caCertRelPath) {
        for (Connector connector : getServer().findServices()[0].findConnectors()) {
            if (connector.getSecure() && connector.getProtocolHandler() instanceof AbstractHttp11Protocol) {
                for (SSLHostConfig sslHostConfig : ((AbstractHttp11Protocol<?>) connector.getProtocolHandler()).findSslHostConfigs()) {
                    for (SSLHostConfigCertificate certificate : sslHostConfig.getCertificates()) {
                        // The same key password and chain file go to every certificate of every
                        // secure connector. A null path leaves them with no chain file.
                        certificate.setCertificateKeyPassword(keyPass);
                        certificate.setCertificateChainFile(caCertRelPath);
                    }
                }
            }
        }
        // The new values take effect only through this reload.
        replaceSecureConnector();
    }

    private void createSelfSignedKeystore(File keystore) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // RSA with 2048-bit keys, signed below with SHA256withRSA.
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();

        // Issuer equals subject, which makes the certificate self-signed. companyName is read
        // here, so it must be set before init.
        X500Name subject = new X500Name("CN=" + companyName);
        Date from = new Date();
        // The serial number is the creation time in milliseconds. The certificate is valid from
        // now for ten years.
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(from.getTime()), from, new DateTime(from).plusYears(10).toDate(), subject, keyPair.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

        KeyStore keyStore = KeyStore.getInstance("JKS");
        // Loading from null creates an empty keystore, which then receives the single entry.
        keyStore.load(null, null);
        keyStore.setKeyEntry(KEY_ALIAS, keyPair.getPrivate(), KEYSTORE_PASSWORD.toCharArray(), new Certificate[]{certificate});
        // Missing folders on the keystore path are created first.
        keystore.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(keystore)) {
            keyStore.store(out, KEYSTORE_PASSWORD.toCharArray());
        }
    }
}
