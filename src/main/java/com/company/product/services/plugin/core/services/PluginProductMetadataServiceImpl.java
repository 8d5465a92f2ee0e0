/*
 * Exposes product branding, version and instance data to plugins, and loads transporter
 * certificates from the userdata directory. getProductMetadata returns a new anonymous view whose
 * branding getters call static BrandingResolver methods on each call, while the storage directory
 * and instance UUID come from the constructor. Both certificate getters read from relative paths,
 * so the files are looked up against the process working directory. Each certificate getter sets a
 * flag on entry, and the matching isXRead method reports it.
 */
package com.company.product.services.plugin.core.services;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadata;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.utils.CommonUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;

public class PluginProductMetadataServiceImpl implements ProductMetadataService {

    private BrandingResolver brandingResolver;
    private File pluginLocalStorage;
    private String productInstanceUuid;

    /**
     * Set true as soon as the matching getter is entered, even if the file is missing or
     * unreadable, and never reset.
     */
    private boolean intermCertificateWasRead = false;
    private boolean caCertificateWasRead = false;

    private static final String USERDATA = "userdata";
    private static final String TRANSPORTER_CA_CERTIFICATE_FILE_NAME = "CA-Certificate.pem";
    private static final String TRANSPORTER_INTERMEDIATE_CERTIFICATE_FILE_NAME = "intermediate.pem";

    public PluginProductMetadataServiceImpl(BrandingResolver brandingResolver, File pluginLocalStorage, String productInstanceUuid) {
        this.brandingResolver = brandingResolver;
        this.pluginLocalStorage = pluginLocalStorage;
        this.productInstanceUuid = productInstanceUuid;
    }

    @Override
    public ProductMetadata getProductMetadata() {
        // A new object on every call. Its branding and version getters query BrandingResolver each
        // time, so nothing is cached.
        return new ProductMetadata() {

            @Override
            public String getProductCompany() {
                return BrandingResolver.getApplicationCompany();
            }

            @Override
            public String getProductName() {
                return BrandingResolver.getApplicationName();
            }

            @Override
            public String getVersion() {
                return BrandingResolver.getApplicationProductVersion().getVersion();
            }

            @Override
            public String getShortVersion() {
                return BrandingResolver.getApplicationProductVersion().getShortVersion();
            }

            @Override
            public String getBuild() {
                return BrandingResolver.getApplicationProductVersion().getBuild();
            }

            @Override
            public File getPluginLocalStorage() {
                return pluginLocalStorage;
            }

            @Override
            public String getProductInstanceUuid() {
                return productInstanceUuid;
            }

            @Override
            public String getUserAgent() {
                return CommonUtils.createUserAgentString();
            }
        };
    }

    public boolean isIntermCertificateRead() {
        return intermCertificateWasRead;
    }

    @Override
    public List<X509Certificate> getCerificatesFromChain() throws Exception {
        intermCertificateWasRead = true;

        // Resolves to "userdata/intermediate.pem", relative to the working directory.
        String intermCertPath = USERDATA + "/" + TRANSPORTER_INTERMEDIATE_CERTIFICATE_FILE_NAME;

        File file = new File(intermCertPath);
        // A missing file gives null rather than an empty list.
        if (!file.exists()) {
            return null;
        }

        List<X509Certificate> certificates = new ArrayList<>();
        InputStream is = new FileInputStream(file);
        boolean hasCertificate = false;

        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder builder = new StringBuilder();
            boolean isCertificate = false;
            // Line-based PEM scan. Lines between a BEGIN and END certificate marker are joined
            // without separators and base64-decoded into one X.509 certificate, and text outside
            // such blocks is ignored. A file with two blocks yields two certificates, in file
            // order.
            for (String line = br.readLine(); line != null; line = br.readLine()) {

                if (!isCertificate) {
                    // The plain "-----BEGIN CERTIFICATE-----" header passes because the space
                    // after BEGIN satisfies both checks. Any "-----BEGIN <label> CERTIFICATE-----"
                    // header also opens a block.
                    if (line.startsWith("-----BEGIN ") && line.endsWith(" CERTIFICATE-----"))
                        isCertificate = true;
                } else {
                    if (line.startsWith("-----END ") && line.endsWith(" CERTIFICATE-----")) {
                        isCertificate = false;
                        // An empty block is skipped and does not count toward hasCertificate. A
                        // block that fails to parse throws out of the method after the finally
                        // closes the stream.
                        if (!StringUtils.isEmpty(builder.toString())) {
                            hasCertificate = true;
                            byte[] encoded = DatatypeConverter.parseBase64Binary(builder.toString());
                            CertificateFactory fact = CertificateFactory.getInstance("X509");
                            X509Certificate certificate = (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(encoded));
                            certificates.add(certificate);
                        }
                        // Reset after every END line so the next block starts empty.
                        builder = new StringBuilder();
                    } else {
                        builder.append(line);
                    }
                }

            }
        } finally {
            // Closing the underlying stream is enough, since the readers only wrap it. Errors on
            // close are ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // nothing to do
                }
            }
        }

        // Null when no non-empty block was found, so callers see null both for a missing file and
        // for a file without certificates.
        return hasCertificate ? certificates : null;
    }

    public boolean isCACertificateRead() {
        return caCertificateWasRead;
    }

    @Override
    public X509Certificate getCACertificate() {
        caCertificateWasRead = true;
        // Resolves to "userdata/CA-Certificate.pem", relative to the working directory like the
        // intermediate file.
        String caCertPath = USERDATA + "/" + TRANSPORTER_CA_CERTIFICATE_FILE_NAME;

        File fileCaCert = new File(caCertPath);
        if (fileCaCert.exists()) {
            try {
                CertificateFactory fact = CertificateFactory.getInstance("X.509");
                try (InputStream is = new FileInputStream(caCertPath)) {
                    // Parses only the first certificate in the file. Try-with-resources closes the
                    // stream on return or on error.
                    return (X509Certificate) fact.generateCertificate(is);
                }
            } catch (CertificateException | IOException e) {
                // Parse and read errors print a stack trace and return null, so callers cannot
                // tell a bad file from a missing one.
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

}
