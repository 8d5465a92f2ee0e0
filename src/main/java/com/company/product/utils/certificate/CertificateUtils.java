/*
 * Handles X.509 certificates and private keys: reading them from PEM, DER and PKCS#12 data,
 * writing PEM files and JKS or PKCS#12 keystores, and generating self-signed RSA certificates. The
 * copy helpers and createKeyStoreWith build on readCertificate and readPrivateKey, and all PEM
 * output goes through writePem. On the server side, getCertificate fetches a peer certificate
 * without checking it. installClientCertificate passes that certificate to trust, which adds it to
 * the shared list and replaces the JVM-wide default SSL context and HTTPS socket factory. The new
 * ones accept the listed certificates on top of the system trust store.
 */
package com.company.product.utils.certificate;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.N;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

/**
 * Reading, writing and creating certificates and keys (PEM, DER and PKCS#12), and the
 * certificates of TLS servers the program connects to.
 */
public class CertificateUtils {

    /**
     * In milliseconds; used both for the TCP connect and as the read timeout during the handshake.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    /**
     * Certificates of servers installed as trusted while the program runs.
     */
    private static final List<X509Certificate> INSTALLED = new ArrayList<>();

    private CertificateUtils() {
    }

    // Reading

    /**
     * The first certificate of a PEM or DER file.
     */
    public static X509Certificate readCertificate(File file) throws IOException, GeneralSecurityException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            // CertificateFactory accepts both PEM text and binary DER. Only the first certificate
            // of the stream is parsed.
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    public static PrivateKey readPrivateKey(File file, @N String password) throws IOException, GeneralSecurityException {
        // The one-element array receives the encrypted flag, which this overload discards.
        return readPrivateKey(file, password, new Boolean[1]);
    }

    /**
     * The private key of a PEM file (PKCS#8 or traditional, encrypted or not; a DER PKCS#8 file
     * works too), or null when an encrypted key comes without a password. isEncrypted[0] tells
     * whether the key was encrypted.
     */
    public static PrivateKey readPrivateKey(File file, @N String password, Boolean[] isEncrypted) throws IOException, GeneralSecurityException {
        byte[] content = Files.readAllBytes(file.toPath());
        // Reset first, so the flag is false on every unencrypted path; only the encrypted branches
        // set it true.
        isEncrypted[0] = Boolean.FALSE;
        String text = new String(content, StandardCharsets.US_ASCII);
        // Without a PEM header, the bytes are taken as a DER-encoded PKCS#8 PrivateKeyInfo, and
        // anything else makes the parsing fail.
        if (!text.contains("-----BEGIN")) {
            return new JcaPEMKeyConverter().getPrivateKey(PrivateKeyInfo.getInstance(content));
        }
        try (PEMParser parser = new PEMParser(new StringReader(text))) {
            Object object;
            // Walks the PEM objects in order and returns at the first key. Certificates and other
            // objects are skipped, so a file holding a certificate followed by its key still
            // works.
            while ((object = parser.readObject()) != null) {
                try {
                    // Traditional OpenSSL encryption yields PEMEncryptedKeyPair, while an
                    // "ENCRYPTED PRIVATE KEY" block yields PKCS8EncryptedPrivateKeyInfo. Each
                    // needs its own decryptor.
                    if (object instanceof PEMEncryptedKeyPair) {
                        isEncrypted[0] = Boolean.TRUE;
                        if (password == null) {
                            return null;
                        }
                        PEMKeyPair pair = ((PEMEncryptedKeyPair) object).decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(password.toCharArray()));
                        return new JcaPEMKeyConverter().getKeyPair(pair).getPrivate();
                    } else if (object instanceof PKCS8EncryptedPrivateKeyInfo) {
                        isEncrypted[0] = Boolean.TRUE;
                        if (password == null) {
                            return null;
                        }
                        PrivateKeyInfo info = ((PKCS8EncryptedPrivateKeyInfo) object).decryptPrivateKeyInfo(
                                new JceOpenSSLPKCS8DecryptorProviderBuilder().build(password.toCharArray()));
                        return new JcaPEMKeyConverter().getPrivateKey(info);
                    } else if (object instanceof PEMKeyPair) {
                        return new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) object).getPrivate();
                    } else if (object instanceof PrivateKeyInfo) {
                        return new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) object);
                    }
                } catch (Exception e) {
                    throw new GeneralSecurityException("can't read the private key of " + file, e);
                }
            }
        }
        // Reached when the file has PEM blocks but none of them is a key, for example a
        // certificate-only file.
        throw new GeneralSecurityException("no private key in " + file);
    }

    /**
     * The private key and certificate of a PKCS#12 container.
     */
    public static Pair<PrivateKey, X509Certificate> getCertificateInfo(byte[] pfx, @N String password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // A null password becomes an empty one, used both to open the container and to recover the
        // key.
        char[] secret = password == null ? new char[0] : password.toCharArray();
        store.load(new ByteArrayInputStream(pfx), secret);
        Enumeration<String> aliases = store.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // Returns the first alias that holds a key, together with that entry's own
            // certificate. Trusted-certificate entries are passed over, and the enumeration order
            // decides between several keys.
            if (store.isKeyEntry(alias)) {
                return new ImmutablePair<>((PrivateKey) store.getKey(alias, secret), (X509Certificate) store.getCertificate(alias));
            }
        }
        throw new GeneralSecurityException("no key in the certificate container");
    }

    /**
     * True when the key signs what the certificate's public key verifies.
     */
    public static boolean checkPublicAndPrivateKeysMatch(PublicKey publicKey, PrivateKey privateKey) throws GeneralSecurityException {
        // The signature algorithm follows the key type: RSA gives SHA256withRSA, EC gives
        // SHA256withECDSA, and DSA gives SHA256withDSA.
        String algorithm = "RSA".equals(privateKey.getAlgorithm()) ? "SHA256withRSA"
                : "EC".equals(privateKey.getAlgorithm()) ? "SHA256withECDSA" : "SHA256with" + privateKey.getAlgorithm();
        byte[] probe = new byte[64];
        // A fresh random probe is signed with the private key and verified with the public one.
        // Verification succeeds only when the two keys form a pair. A public key of another
        // algorithm can make initVerify throw instead of returning false.
        new SecureRandom().nextBytes(probe);
        Signature signer = Signature.getInstance(algorithm);
        signer.initSign(privateKey);
        signer.update(probe);
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(publicKey);
        verifier.update(probe);
        return verifier.verify(signature);
    }

    public static boolean isSelfSignedCertificate(X509Certificate certificate) {
        // Equal subject and issuer names alone are not enough; the signature must also verify with
        // the certificate's own public key.
        if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
            return false;
        }
        try {
            certificate.verify(certificate.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * The pin of the certificate's public key: the Base64 SHA-256 of its encoded form.
     */
    public static String getPinnedKey(X509Certificate certificate) {
        try {
            // Hashes the whole encoded public key, so the pin stays the same when a certificate is
            // reissued with the same key.
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded()));
        } catch (NoSuchAlgorithmException e) {
            // every Java runtime has SHA-256
            throw new IllegalStateException(e);
        }
    }

    // Writing

    /**
     * The copy and keystore writers report an unreadable certificate or key as IOException.
     */
    public static void copyCertificateFileAsPem(File source, File target) throws IOException {
        try {
            writePem(readCertificate(source), target);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static void copyPrivateKeyFileAsPem(File source, File target, @N String password) throws IOException {
        try {
            writePem(readPrivateKey(source, password), target);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Writes a certificate given as PEM text, or as Base64 of its DER form, to the file as PEM.
     */
    public static void generateCertificateFile(String certificate, String path) throws IOException, GeneralSecurityException {
        File target = new File(path);
        // Missing parent directories are created before writing; a path without a parent is taken
        // relative to the working directory.
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        // PEM text is recognised by its header. Anything else is decoded as Base64 with the MIME
        // decoder, which skips line breaks and other characters outside the alphabet.
        byte[] bytes = certificate.contains("-----BEGIN") ? certificate.getBytes(StandardCharsets.US_ASCII)
                : Base64.getMimeDecoder().decode(certificate);
        writePem(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes)), target);
    }

    private static void writePem(Object object, File target) throws IOException {
        StringWriter text = new StringWriter();
        // The writer must be closed, which flushes it into the StringWriter, before the text is
        // read. The target file is then overwritten with that text.
        try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
            writer.writeObject(object);
        }
        Files.write(target.toPath(), text.toString().getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Builds the Java keystore of the HTTPS connector from the PEM certificate (with its
     * intermediate one, if any) and key.
     */
    public static void createKeyStoreWith(String alias, String keystorePassword, String keystorePath, String certificatePath,
                                          String keyPath, @N String keyPassword, @N String caCertificatePath)
            throws IOException {
        try {
            // The keystore takes the chain in order: the server certificate first, then the CA
            // certificate that issued it.
            List<java.security.cert.Certificate> chain = new ArrayList<>();
            chain.add(readCertificate(new File(certificatePath)));
            if (caCertificatePath != null) {
                chain.add(readCertificate(new File(caCertificatePath)));
            }
            KeyStore store = KeyStore.getInstance("JKS");
            // Loading with null creates an empty keystore; this must happen before any entry is
            // set.
            store.load(null, null);
            // The key entry is protected with the keystore password as well, so one password opens
            // both the store and the key.
            store.setKeyEntry(alias, readPrivateKey(new File(keyPath), keyPassword), keystorePassword.toCharArray(),
                    chain.toArray(new java.security.cert.Certificate[0]));
            try (OutputStream out = new FileOutputStream(keystorePath)) {
                store.store(out, keystorePassword.toCharArray());
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    // Creating

    /**
     * A new 2048-bit RSA key and certificate for the subject, signed by itself under the issuer's
     * name, valid for ten years.
     */
    public static Certificate createCertificate(String subject, String issuer, String alias) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        // notBefore lies one day back, which lets a peer whose clock lags by up to a day accept
        // the certificate. notAfter is 3650 days ahead.
        Date notBefore = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));
        Date notAfter = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3650));
        try {
            // The issuer only names the certificate, and the signature is always made with the new
            // key, so the result is self-signed. The serial is a random non-negative number of up
            // to 64 bits.
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                    new BigInteger(64, new SecureRandom()), notBefore, notAfter, new X500Name(subject), keyPair.getPublic());
            X509Certificate certificate = new JcaX509CertificateConverter()
                    .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
            return new Certificate(alias, certificate, keyPair.getPrivate());
        } catch (Exception e) {
            throw new GeneralSecurityException("can't create the certificate of " + subject, e);
        }
    }

    /**
     * The certificate and key as a PKCS#12 container.
     */
    public static byte[] convertCertificateToPfxByteArray(Certificate certificate, @N String password) throws IOException, GeneralSecurityException {
        // A null password becomes an empty one, used for both the key entry and the container
        // itself.
        char[] secret = password == null ? new char[0] : password.toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry(certificate.getAlias(), certificate.getPrivateKey(), secret,
                new java.security.cert.Certificate[]{certificate.getCertificate()});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, secret);
        return out.toByteArray();
    }

    // Servers

    /**
     * The certificate a TLS server presents (its own, without checking it), or null when the
     * endpoint doesn't answer TLS. The endpoint is a URL or host[:port] (port 443 by default).
     */
    public static X509Certificate getCertificate(String endpoint) {
        try {
            // A bare host gets the https scheme so that URI parses host and port: "host:8443"
            // connects to port 8443, and "host" connects to 443 because getPort is -1 there.
            URI uri = URI.create(endpoint.contains("://") ? endpoint : "https://" + endpoint);
            SSLContext context = SSLContext.getInstance("TLS");
            // The accept-all manager lets the handshake finish with any certificate, since the
            // certificate is only read here.
            context.init(null, new TrustManager[]{new AcceptAllTrustManager()}, null);
            try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket()) {
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 443), CONNECT_TIMEOUT);
                // The same timeout then bounds each read during the handshake.
                socket.setSoTimeout(CONNECT_TIMEOUT);
                socket.startHandshake();
                // Index 0 of the peer chain is the server's own certificate.
                return (X509Certificate) socket.getSession().getPeerCertificates()[0];
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Trusts the certificate of the server for this program's TLS connections from now on.
     */
    public static synchronized void installClientCertificate(String endpoint) throws CertificateException {
        X509Certificate certificate = getCertificate(endpoint);
        if (certificate == null) {
            throw new CertificateException("no certificate from " + endpoint);
        }
        try {
            // CertificateException is itself a GeneralSecurityException, so it is caught first and
            // rethrown unchanged; other security failures are wrapped.
            trust(certificate);
        } catch (CertificateException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
    }

    private static void trust(X509Certificate certificate) throws GeneralSecurityException {
        // The list keeps every certificate installed so far, so each call builds a context that
        // trusts all of them, not just the newest.
        INSTALLED.add(certificate);
        TrustManagerFactory defaults = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising with a null KeyStore gives the JVM's default trust store.
        defaults.init((KeyStore) null);
        X509TrustManager system = (X509TrustManager) Arrays.stream(defaults.getTrustManagers())
                .filter(manager -> manager instanceof X509TrustManager).findFirst().orElseThrow(IllegalStateException::new);
        // A snapshot copy: the manager below reads its own list and is unaffected by later
        // additions.
        List<X509Certificate> installed = new ArrayList<>(INSTALLED);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                system.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                // A chain whose leaf equals an installed certificate is accepted without further
                // checks; any other chain goes to the system trust manager.
                if (chain.length > 0 && installed.contains(chain[0])) {
                    return;
                }
                system.checkServerTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // The advertised issuers are the system ones plus the installed certificates.
                Collection<X509Certificate> issuers = new ArrayList<>(Arrays.asList(system.getAcceptedIssuers()));
                issuers.addAll(installed);
                return issuers.toArray(new X509Certificate[0]);
            }
        }}, null);
        // Both the default SSL context and the default HttpsURLConnection socket factory are
        // replaced, so later connections anywhere in the JVM use the new rules.
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /**
     * Used only by getCertificate: it accepts every chain and advertises no issuers.
     */
    private static class AcceptAllTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
            // the certificate is only read
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
            // the certificate is only read
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
