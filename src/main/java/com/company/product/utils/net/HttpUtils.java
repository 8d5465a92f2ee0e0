/*
 * Small HTTP(S) helpers built on HttpURLConnection. All requests open through one helper that sets
 * the method, the timeouts and redirect following, and each caller disconnects in finally. The
 * existence check reports failures as data, while the download, server time and page readers throw
 * IOException. Certificate fingerprints are formatted here as well.
 */
package com.company.product.utils.net;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.utils.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;

/**
 * Plain HTTP(S) requests of the program: package downloads, server time, small pages.
 */
public class HttpUtils {

    /**
     * A connection must be established within 30 s, and the read timeout is the longest silence
     * allowed between reads, not a limit on the whole transfer.
     */
    private static final int CONNECT_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 60000;

    private HttpUtils() {
    }

    private static HttpURLConnection open(String url, String method, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        // HttpURLConnection does not follow a redirect that changes protocol, such as from http to
        // https; such an answer stays a 3xx.
        connection.setInstanceFollowRedirects(true);
        return connection;
    }

    /**
     * Asks the server for the URL's headers; it exists when the answer is 2xx.
     */
    public static ExistsResponse exists(String url) {
        HttpURLConnection connection = null;
        try {
            connection = open(url, "HEAD", CONNECT_TIMEOUT, READ_TIMEOUT);
            // getResponseCode sends the request. Error statuses come back as codes, so only
            // network failures reach the catch.
            int code = connection.getResponseCode();
            return new ExistsResponse(connection.getURL(), code >= 200 && code < 300, code, connection.getResponseMessage(),
                    connection.getContentLengthLong(), null);
        } catch (IOException | RuntimeException e) {
            return new ExistsResponse(null, false, 0, null, -1, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Downloads the URL into the file, reporting the percent done when the size is known and
     * stopping when the listener is stopped.
     */
    public static void downloadToFile(String url, File target, @N ProgressListener progressListener)
            throws IOException, ExecutionStoppedException {
        // Opening happens before the try, so its failure propagates with nothing to disconnect.
        HttpURLConnection connection = open(url, "GET", CONNECT_TIMEOUT, READ_TIMEOUT);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            // FileOutputStream creates or truncates the target before any byte arrives, and a
            // failed copy leaves the partial file in place.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                // The content length is -1 when the server sends none.
                StreamUtils.copyStream(in, out, connection.getContentLengthLong(), progressListener);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The server's Date header (RFC 1123 text).
     */
    public static String getServerTime(String url) throws IOException {
        HttpURLConnection connection = open(url, "HEAD", CONNECT_TIMEOUT, READ_TIMEOUT);
        try {
            // Forces the request to be sent; the status is not checked, only whether a Date header
            // came back.
            connection.getResponseCode();
            String date = connection.getHeaderField("Date");
            if (date == null) {
                throw new IOException("no Date header: " + url);
            }
            return date;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The body of the page as text ("" when the server answers with an error).
     */
    public static String readHtmlPage(String url, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = open(url, "GET", connectTimeout, readTimeout);
        try {
            // Any status of 300 or more, including an unfollowed redirect, gives "" instead of an
            // exception.
            if (connection.getResponseCode() >= 300) {
                return "";
            }
            try (InputStream in = connection.getInputStream()) {
                // The body is decoded as UTF-8 whatever charset the server declares.
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The SHA-256 fingerprint of the certificate, as colon separated upper-case hex pairs.
     */
    public static String getFingerprintSha256(X509Certificate certificate) throws GeneralSecurityException {
        // false selects upper-case hex; a SHA-256 digest is 32 bytes, giving 64 characters.
        String hex = Hex.encodeHexString(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()), false);
        StringBuilder fingerprint = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0) {
                fingerprint.append(':');
            }
            // Pairs are joined with colons, so "AB12CD" becomes "AB:12:CD" and a full fingerprint
            // is 95 characters long.
            fingerprint.append(hex, i, i + 2);
        }
        return fingerprint.toString();
    }
}
