/*
 * Reads the server and intermediate SSL certificates from the files the web server uses and
 * delegates installing a new certificate. When WebUtils reports APR, the reads use standalone
 * certificate files; otherwise they take the chain stored under alias tomcat in a JKS keystore.
 * Read results become a GetSslCertificateResponse with subject and issuer common names, serial
 * number, validity dates and the certificate itself. Every public method carries
 * @RunAsMasterTenant, and any Throwable while reading or starting an install is wrapped in
 * SslCertificateServiceException.
 */
package com.company.product.services.sslcertificate.core;

import com.company.product.PlatformConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.i18n.Lang;
import com.company.product.services.sslcertificate.core.call.GetSslCertificateResponse;
import com.company.product.services.sslcertificate.core.call.InstallSslCertificateRequest;
import com.company.product.services.sslcertificate.core.dto.InstallState;
import com.company.product.services.sslcertificate.core.operation.InstallSslCertificateOperation;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.web.WebUtils;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SslCertificateService {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private InstallSslCertificateOperation installSslCertificateOperation;

    @RunAsMasterTenant
    public X509Certificate getMspSslCertificate() throws SslCertificateServiceException {
        try {
            String keyStore;
            // Unlike the other reads, the APR case here still uses a keystore, at a relative path
            // resolved against the working directory.
            boolean isUsingApr = WebUtils.isUsingApr();
            if(isUsingApr) {
                keyStore = "tomcat/cert/.msp_keystore";
            }
            else {
                keyStore = PlatformConstants.CERT_KEYSTORE[0];
            }

            try (
                FileInputStream file = new FileInputStream(keyStore)) {
                KeyStore ks = KeyStore.getInstance("JKS");
                // A null password loads the store without an integrity check; only the certificate
                // chain is read, not private keys.
                ks.load(file, null);

                Certificate[] certificates = ks.getCertificateChain("tomcat");
                // Index 0 is the server's own certificate; a missing alias yields a null chain,
                // and the resulting failure is wrapped like any other.
                return (X509Certificate) certificates[0];
            }
        } catch(Throwable t) {
            throw new SslCertificateServiceException(t);
        }
    }

    @RunAsMasterTenant
    public GetSslCertificateResponse getCurrentSslCertificate() throws SslCertificateServiceException {
        try {
            X509Certificate cert = null;
            boolean isUsingApr = WebUtils.isUsingApr();

            if(isUsingApr) {
                try(FileInputStream file = new FileInputStream(PlatformConstants.CERT_SERVER[0])) {
                    CertificateFactory f = CertificateFactory.getInstance("X.509");
                    // generateCertificate reads the first certificate in the file.
                    cert = (X509Certificate) f.generateCertificate(file);
                }
            }
            else {
                try(FileInputStream file = new FileInputStream(PlatformConstants.CERT_KEYSTORE[0])) {
                    KeyStore ks = KeyStore.getInstance("JKS");
                    ks.load(file, null);
                    Certificate[] certificates = ks.getCertificateChain("tomcat");
                    cert = (X509Certificate) certificates[0];
                }
            }

            // Only the first CN of the subject is kept; a subject without a CN gives an empty
            // string rather than null.
            X500Name x500name = new JcaX509CertificateHolder(cert).getSubject();
            RDN[] rdns = x500name.getRDNs(BCStyle.CN);
            RDN cn = rdns.length > 0 ? rdns[0] : null;
            String issuedTo = cn != null ? IETFUtils.valueToString(cn.getFirst().getValue()) : "";

            x500name = new JcaX509CertificateHolder(cert).getIssuer();
            rdns = x500name.getRDNs(BCStyle.CN);
            cn = rdns.length > 0 ? rdns[0] : null;
            String issuedBy = cn != null ? IETFUtils.valueToString(cn.getFirst().getValue()) : "";

            DateTime notBefore = new DateTime(cert.getNotBefore());
            DateTime notAfter = new DateTime(cert.getNotAfter());

            // The serial is rendered in decimal by String.valueOf on the BigInteger, and the
            // java.util.Date bounds become Joda DateTime values.
            GetSslCertificateResponse response = new GetSslCertificateResponse(
                issuedTo,
                issuedBy,
                String.valueOf(cert.getSerialNumber()),
                notBefore,
                notAfter,
                cert);

            return response;
        } catch(Throwable t) {
            // Catching Throwable also wraps a missing file or a failed cast, so callers handle a
            // single exception type.
            throw new SslCertificateServiceException(t);
        }
    }

    @RunAsMasterTenant
    public GetSslCertificateResponse getCurrentSslIntermediateCertificate() throws SslCertificateServiceException {
        try {
            X509Certificate cert = null;
            boolean isUsingApr = WebUtils.isUsingApr();

            if(isUsingApr) {
                // A missing CA file means no intermediate and returns null instead of throwing;
                // SslCertificateEventHandlingService then skips its intermediate checks.
                File file = new File(PlatformConstants.CERT_SERVER_CA[0]);
                if(!file.exists()) {
                    return null;
                }
                try(FileInputStream file2 = new FileInputStream(PlatformConstants.CERT_SERVER_CA[0])) {
                    CertificateFactory f = CertificateFactory.getInstance("X.509");
                    cert = (X509Certificate) f.generateCertificate(file2);
                }
            }
            else {
                try(FileInputStream file = new FileInputStream(PlatformConstants.CERT_KEYSTORE[0])) {
                    KeyStore ks = KeyStore.getInstance("JKS");
                    ks.load(file, null);
                    Certificate[] certificates = ks.getCertificateChain("tomcat");
                    // A chain of one certificate holds no intermediate; index 1 is the certificate
                    // directly above the server's.
                    if(certificates.length < 2) {
                        return null;
                    }
                    cert = (X509Certificate) certificates[1];
                }
            }

            X500Name x500name = new JcaX509CertificateHolder(cert).getSubject();
            RDN[] rdns = x500name.getRDNs(BCStyle.CN);
            RDN cn = rdns.length > 0 ? rdns[0] : null;
            String issuedTo = cn != null ? IETFUtils.valueToString(cn.getFirst().getValue()) : "";

            x500name = new JcaX509CertificateHolder(cert).getIssuer();
            rdns = x500name.getRDNs(BCStyle.CN);
            cn = rdns.length > 0 ? rdns[0] : null;
            String issuedBy = cn != null ? IETFUtils.valueToString(cn.getFirst().getValue()) : "";

            DateTime notBefore = new DateTime(cert.getNotBefore());
            DateTime notAfter = new DateTime(cert.getNotAfter());

            GetSslCertificateResponse response = new GetSslCertificateResponse(
                issuedTo,
                issuedBy,
                String.valueOf(cert.getSerialNumber()),
                notBefore,
                notAfter,
                cert);

            return response;
        } catch(Throwable t) {
            throw new SslCertificateServiceException(t);
        }
    }

    @RunAsMasterTenant
    public void installSslCertificate(final InstallSslCertificateRequest request)
        throws SslCertificateServiceException {

        try {
            if(request.isAsync()) {
                // In async mode the call returns once the task is queued; the outcome reaches the
                // request only through success or failure, and nothing the operation throws
                // reaches this caller.
                enqueue("sslcertificate.task.install.certificate", (TaskClosure) factory -> {

                    try {
                        installSslCertificateOperation.run(request);
                        request.success();
                    } catch(Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                // In sync mode a failing operation propagates and is wrapped below.
                this.installSslCertificateOperation.run(request);
            }
        } catch(Throwable t) {
            throw new SslCertificateServiceException(t);
        }
    }

    @RunAsMasterTenant
    public void dismissState() {
        // The install state lives in the operation; these two methods only delegate under the
        // master-tenant annotation.
        installSslCertificateOperation.dismissState();
    }

    @RunAsMasterTenant
    public InstallState getInstallState() {
        return installSslCertificateOperation.getState();
    }

    private void enqueue(String taskNameKey, TaskClosure closure) {
        // The key is localized before queuing, and the task runs as the system account.
        this.taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.createSystem(), closure);
    }
}
