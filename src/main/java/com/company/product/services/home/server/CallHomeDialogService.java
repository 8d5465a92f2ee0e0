/*
 * Builds one shared HTTP client at startup and uses it to POST whole files to an address chosen by
 * endpoint type. It also seals byte chunks with AES-GCM under a key made for that call alone. An
 * upload resolves its address first, then registers the pending request under the caller's
 * identifier so another thread can cancel it through abortSending, and unregisters it when the
 * call ends however it ends. Encryption keeps no state and does not use the client.
 */
package com.company.product.services.home.server;

import com.company.product.services.home.server.call.EncryptDataChunkResponse;
import com.company.product.services.home.server.call.SendToUpdateServerRequest;
import com.company.product.services.home.updateCheck.UpdateCheckService;
import com.company.product.services.home.updateCheck.call.ProductUpdateCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.web.HttpClientUtils;

import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Talks to the update server: uploads bundles (the file as the request body) to the server
 * addresses the update check returns
 * (the support package upload address comes from the product version), and encrypts data that
 * the browser passes on to the server.
 */
@Service
public class CallHomeDialogService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private UpdateCheckService updateCheckService;

    /**
     * Set in init after injection and shared by every upload, so sendToUpdateServer depends on
     * init having run first.
     */
    private CloseableHttpClient httpClient;

    /**
     * Uploads in progress by identifier, so that they can be aborted.
     */
    private final Map<String, HttpPost> uploads = new ConcurrentHashMap<>();

    @PostConstruct
    public void init() throws Exception {
        // Built once per bean; the last argument is true only when the product is not running in
        // production mode.
        httpClient = HttpClientUtils.createHttpClient(10000, 120000, 60000, !VersionService.isProductionMode());
    }

    /**
     * Encrypts the data with a fresh AES key: Base64 of the IV and cipher text, and Base64 of the
     * key.
     */
    public EncryptDataChunkResponse encryptDataChunk(byte[] data) throws UpdateServerDialogServiceException {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey key = generator.generateKey();
            // The 12 random bytes are drawn fresh on each call and must travel with the cipher
            // text, which is why they are prepended below.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag makes doFinal append 16 tag bytes, so sealed is data.length + 16 bytes
            // long.
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(data);
            // The layout is IV first, then the sealed bytes; for example 100 bytes of data give 12
            // + 116 = 128 bytes before Base64.
            byte[] out = ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
            // The raw 32-byte key goes back to the caller in Base64 next to the payload; nothing
            // is kept here, so the caller alone can decrypt it later.
            return new EncryptDataChunkResponse(Base64.getEncoder().encodeToString(out), Base64.getEncoder().encodeToString(key.getEncoded()));
        } catch (Exception e) {
            throw new UpdateServerDialogServiceException(e);
        }
    }

    /**
     * Uploads the file to the server of its kind.
     */
    public void sendToUpdateServer(SendToUpdateServerRequest request) throws UpdateServerDialogServiceException {
        String url = resolveUrl(request.getEndpointType());
        // Catches both a null and an empty address, for example an update check reply that carries
        // no address for this bundle kind.
        if (StringUtils.isEmpty(url)) {
            throw new UpdateServerDialogServiceException(Lang.get("services.home.server.no.url", request.getEndpointType()));
        }
        HttpPost post;
        try {
            // The identifier, the endpoint type name and the file name travel as query parameters,
            // and URIBuilder encodes them.
            post = new HttpPost(new URIBuilder(url)
                    .addParameter("identifier", request.getIdentifier())
                    .addParameter("type", request.getEndpointType().name())
                    .addParameter("name", request.getFile().getName())
                    .build());
        } catch (URISyntaxException e) {
            throw new UpdateServerDialogServiceException(e);
        }
        post.setEntity(new FileEntity(request.getFile(), ContentType.APPLICATION_OCTET_STREAM));
        // The request is registered before execute so abortSending can reach one that is already
        // blocking; a second upload with the same identifier replaces the earlier entry.
        uploads.put(request.getIdentifier(), post);
        alerter.l7info("services.home.server.send", request.getIdentifier(), url);
        // try-with-resources closes the response, and consumeQuietly drains the entity first so
        // the connection is released.
        try (CloseableHttpResponse response = httpClient.execute(post)) {
            int status = response.getStatusLine().getStatusCode();
            EntityUtils.consumeQuietly(response.getEntity());
            // Only 200, 201 and 204 count as success; a 202 or a 302, for example, is reported as
            // failed with its status and reason phrase.
            if (status != HttpStatus.SC_OK && status != HttpStatus.SC_CREATED && status != HttpStatus.SC_NO_CONTENT) {
                throw new UpdateServerDialogServiceException(Lang.get("services.home.server.send.failed", request.getIdentifier(), status,
                        response.getStatusLine().getReasonPhrase()));
            }
        } catch (UpdateServerDialogServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new UpdateServerDialogServiceException(e);
        } finally {
            // Runs on success, failure and abort alike, so a finished upload does not stay in the
            // map.
            uploads.remove(request.getIdentifier());
        }
    }

    /**
     * Stops the upload of the identifier, if one is running.
     */
    public void abortSending(String identifier) {
        // Removing before aborting turns a second abort for the same identifier into a no-op, and
        // the later removal in sendToUpdateServer's finally is then harmless.
        HttpPost post = uploads.remove(identifier);
        if (post != null) {
            alerter.l7info("services.home.server.send.aborted", identifier);
            post.abort();
        }
    }

    /**
     * A support package takes its address from the product version with no update check; every
     * other type calls readProductUpdateInfo(false) and picks the matching address, and any type
     * not listed falls back to the update server address.
     */
    private String resolveUrl(SendToUpdateServerRequest.ENDPOINT_TYPE type) throws UpdateServerDialogServiceException {
        if (SendToUpdateServerRequest.ENDPOINT_TYPE.SUPPORT_PACKAGE.equals(type)) {
            return VersionService.getProductVersion().getProductSupportPackageUploadUrl();
        }
        ProductUpdateCheckResponse info;
        try {
            info = updateCheckService.readProductUpdateInfo(false);
        } catch (Exception e) {
            throw new UpdateServerDialogServiceException(e);
        }
        switch (type) {
            case CRM_BUNDLE:
                return info.getCrmServerUrl();
            case EVENT_BUNDLE:
                return info.getEventServerUrl();
            case PRODUCT_USAGE_BUNDLE:
                return info.getProductUsageServerUrl();
            default:
                return info.getUpdateServerUrl();
        }
    }
}
