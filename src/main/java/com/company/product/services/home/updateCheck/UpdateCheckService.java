/*
 * Fetches a signed update-check document over HTTP, verifies it with the license public key and
 * parses the payload into a ProductUpdateCheckResponse. readProductUpdateInfo is the entry point:
 * under a shared lock it serves a cached result for 15 seconds, and otherwise calls
 * readProductUpdateCheckFromServer. That method adds build parameters via
 * injectBuildNumberIntoUri, sends the GET and passes the body to readProductUpdateCheckContent.
 * The last build reported is kept in a setting, so those parameters are sent only when the build
 * changes.
 */
package com.company.product.services.home.updateCheck;

import com.company.product.api.licensing.SigningUtils;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.home.updateCheck.call.ProductUpdateCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.license.LicenseService;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.company.product.utils.web.HttpClientUtils;
import com.google.gson.Gson;

import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.text.MessageFormat;

import javax.annotation.PostConstruct;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class UpdateCheckService {
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private LicenseService licenseService;

    private static final String DEFAULT_BUILD_NUMBER = "0";

    private CloseableHttpClient httpClient;

    /**
     * Runs after injection because skipSslCertificateVerification needs settingsService; that
     * choice is read only here, so later changes to the setting do not reach this client.
     */
    @PostConstruct
    public void init() throws Exception {
        httpClient = HttpClientUtils.createHttpClient(
                10000,
                60000,
                60000,
                skipSslCertificateVerification());
    }

    private static final Gson gson = SerializationUtils.getSharedGsonInstance();

    /**
     * Static, so all instances share one lock over the cache fields below.
     */
    private static final Object LOCK = new Object();
    private ProductUpdateCheckResponse cachedProductUpdateCheckResponse;
    private DateTime cacheTimestamp;

    /**
     * Verifies the signed bytes with the license public key and returns the embedded payload as
     * text; key loading or parsing failures surface as UpdateCheckServiceException, anything from
     * verification as SignatureNotValidException.
     */
    public String readProductUpdateCheckContent(byte[] updateCheckRaw) throws UpdateCheckServiceException, SignatureNotValidException {
        try {
            InputStream publicKeyFileStream = licenseService.openPublicKey();
            int size = publicKeyFileStream.available();
            byte[] key = IOUtils.readFully(publicKeyFileStream, size);
            PublicKey publicKey = licenseService.readPublicKey(key);

            Pair<Boolean, byte[]> result;

            try {
                // The pair's boolean tells whether the signature matched, and its byte array is
                // the signed payload.
                result = SigningUtils.extractBytes(updateCheckRaw, publicKey);
                // This exception is caught by the catch below and wrapped again, so callers
                // receive a SignatureNotValidException whose cause holds the localized message.
                if (!result.getOne())
                    throw new SignatureNotValidException(Lang.get("services.read.product.qualified.lead.signature.invalid"));
                String fileContent = new String(result.getTwo());
                return fileContent;
            } catch (Throwable t) {
                throw new SignatureNotValidException(t);
            }
        } catch (SignatureNotValidException ex) {
            throw ex;
        } catch (Throwable t) {
            throw new UpdateCheckServiceException(t);
        }
    }

    /**
     * Returns the update check response, cached for 15 seconds.
     *
     * @param fastMode - short timeouts
     */
    public ProductUpdateCheckResponse readProductUpdateInfo(boolean fastMode) throws UpdateCheckServiceException, SignatureNotValidException {
        // The lock is held across the network call, so concurrent callers wait for one fetch
        // instead of each issuing their own.
        synchronized (LOCK) {
            // Refetch when nothing is cached or the entry is older than 15 seconds: a response
            // stored at 12:00:00 is served until 12:00:15, and the first call after that fetches
            // again.
            if (cachedProductUpdateCheckResponse == null
                    || cacheTimestamp == null
                    || cacheTimestamp.plusSeconds(15).isBeforeNow()) {
                // If the fetch throws, both fields keep their old values and the exception
                // propagates, so the next call retries; fastMode only matters when a fetch
                // actually happens.
                cachedProductUpdateCheckResponse = readProductUpdateCheckFromServer(fastMode);
                cacheTimestamp = DatetimeUtils.getCurrentDatetime();
            }

            return cachedProductUpdateCheckResponse;
        }
    }

    /**
     * Performs one GET, then verifies and parses the body; the finally block always releases the
     * entity, response and request, whatever the outcome.
     */
    private ProductUpdateCheckResponse readProductUpdateCheckFromServer(boolean fastMode) throws UpdateCheckServiceException, SignatureNotValidException {
        String updateCheckUrl = VersionService.getProductVersion().getUpdateCheckUrl();

        HttpGet httpGet = null;
        CloseableHttpResponse response = null;
        HttpEntity responseEntity = null;

        try {
            alerter.l7info("services.update.check.run", updateCheckUrl);

            httpGet = new HttpGet(updateCheckUrl);

            // Per-request timeouts override the client defaults from init: 2000 for both in fast
            // mode, otherwise 20000 to connect and 120000 for the socket.
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(fastMode ? 2000 : 20000)
                    .setSocketTimeout(fastMode ? 2000 : 120000)
                    .build();
            httpGet.setConfig(requestConfig);

            httpGet.addHeader(new BasicHeader("Pragma", "no-cache"));
            httpGet.addHeader(new BasicHeader("Cache-Control", "no-cache"));

            // Must run before execute because it rewrites the request URI; it returns the build
            // added to the query, or null if none was added.
            final String sentBuild = injectBuildNumberIntoUri(httpGet);
            response = httpClient.execute(httpGet);
            responseEntity = response.getEntity();

            int httpStatusCode = response.getStatusLine().getStatusCode();
            if (httpStatusCode != HttpStatus.SC_OK) {
                // The ##### pattern prints the code without grouping separators, so a 404 becomes
                // "404: Not Found".
                final String reason = MessageFormat.format("{0,number,#####}: {1}",
                        response.getStatusLine().getStatusCode(),
                        response.getStatusLine().getReasonPhrase());
                throw new UpdateCheckServiceException(reason);
            }

            String responseText = responseEntity != null ? EntityUtils.toString(responseEntity, StandardCharsets.UTF_8) : null;

            if (responseText == null)
                throw new UpdateCheckServiceException(Lang.get("services.update.check.empty.response"));

            // Records the reported build only after a 200 with a body, so a failed request leaves
            // the setting unchanged and the parameters are sent again next time; this happens
            // before signature verification.
            if (sentBuild != null)
                settingsService.setValue("system.product.install.notified.for.build", sentBuild);

            alerter.l7info("services.update.check.run2", responseText);

            // getBytes re-encodes the UTF-8 decoded text with the platform default charset.
            String content = readProductUpdateCheckContent(responseText.getBytes());

            return gson.fromJson(content, ProductUpdateCheckResponse.class);
        } catch (SignatureNotValidException ex) {
            throw ex;
        } catch (UpdateCheckServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new UpdateCheckServiceException(t);
        } finally {
            // Each cleanup step has its own try, so a failure in one is only logged and the
            // remaining steps still run.
            if (responseEntity != null) {
                try {
                    EntityUtils.consume(responseEntity);
                } catch (Exception e) {
                    alerter.error(e);
                }
            }

            if (response != null) {
                try {
                    response.close();
                } catch (Exception e) {
                    alerter.error(e);
                }
            }

            if (httpGet != null) {
                try {
                    httpGet.reset();
                } catch (Exception e) {
                    alerter.error(e);
                }
            }
        }
    }

    /**
     * Evaluated through runAsMasterSystem; outside production mode this always returns true, and
     * in production it returns the stored setting, with false as the default.
     */
    private boolean skipSslCertificateVerification() throws Exception {
        return (Boolean) new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                Object result = null;

                if (!VersionService.isProductionMode()) {
                    result = Boolean.valueOf(true);
                } else {
                    result = Boolean.valueOf(settingsService.getBooleanValue("system.product.skip.update.server.ssl.certificate.verification", false));
                }

                return (T) result;
            }
        }.runAsMasterSystem();
    }

    /**
     * Adds build and previousBuild query parameters when the stored notified build is empty or
     * differs, ignoring case, from the current build. Example: stored "120" and current "125" give
     * ?build=125&previousBuild=120 and return "125"; with nothing stored, previousBuild is "0";
     * with "125" stored, the URI is untouched and null is returned.
     */
    private String injectBuildNumberIntoUri(HttpGet httpGet)
            throws SettingServiceException, URISyntaxException {

        ProductVersion productVersion = VersionService.getProductVersion();
        final String buildNum = settingsService.getValue("system.product.install.notified.for.build");
        final String previousBuild = StringUtils.isEmpty(buildNum) ? DEFAULT_BUILD_NUMBER : buildNum;
        final String currentBuild = productVersion.getBuild();
        String sentBuild = null;

        if (StringUtils.isEmpty(buildNum) || !buildNum.equalsIgnoreCase(currentBuild)) {
            URIBuilder uriBuilder = new URIBuilder(httpGet.getURI());
            uriBuilder
                    .addParameter("build", currentBuild)
                    .addParameter("previousBuild", previousBuild);
            httpGet.setURI(uriBuilder.build());
            sentBuild = currentBuild;
        }
        return sentBuild;
    }

}
