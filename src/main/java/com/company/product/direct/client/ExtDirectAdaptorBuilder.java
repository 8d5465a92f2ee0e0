/*
 * Turns calls on a Java interface into JSON remoting requests posted over HTTP to another server's
 * router. The constructor fixes the router URL, TLS context, timeouts and JSON mapper. build
 * returns a dynamic proxy whose handler sends each interface method through call. call numbers the
 * request from a counter shared by all proxies of the builder, signs it and posts it. It then
 * either deserializes the result into the method's generic return type or throws on an exception
 * answer.
 */
package com.company.product.direct.client;

import com.company.product.direct.client.exception.RpcConnectTimeoutException;
import com.company.product.direct.client.exception.RpcHttpHostConnectException;
import com.company.product.direct.util.ExtDirectUtils;
import com.company.product.direct.util.serialization.RuntimeTypeAdaptor;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * Builds proxies of API interfaces whose calls are posted to the router of another server. A
 * failed remote call throws a RuntimeException caused by the remote exception, rebuilt from its
 * class name and message.
 */
public class ExtDirectAdaptorBuilder {
    private static final String DEFAULT_PROTOCOL = "https";
    private static final String DEFAULT_ROUTER_PATH = "/c/router";

    private final String routerUrl;
    private final SSLContext sslContext;
    private final RequestConfig requestConfig;
    private final Gson gson;
    /**
     * Shared by every proxy this builder creates; incrementAndGet gives concurrent calls distinct
     * tids, starting at 1.
     */
    private final AtomicInteger transactionId = new AtomicInteger();

    /**
     * @param tenantIdentifier tenant whose router is called, "0" for the master tenant
     * @param protocol         null for https
     * @param routerPath       null for /c/router
     * @param sslContext       null trusts any certificate, as the peer's certificate may not be
     *                         known yet
     * @param typeAdaptors     null for none
     */
    public ExtDirectAdaptorBuilder(String host, int port, String tenantIdentifier, String protocol, String routerPath, SSLContext sslContext,
                                   int connectTimeout, int readTimeout, List<RuntimeTypeAdaptor> typeAdaptors) throws GeneralSecurityException {
        String tenantPrefix = tenantIdentifier == null || "0".equals(tenantIdentifier) ? "" : "/t/" + tenantIdentifier;
        this.routerUrl = (protocol != null ? protocol : DEFAULT_PROTOCOL) + "://" + host + ":" + port + tenantPrefix
                + (routerPath != null ? routerPath : DEFAULT_ROUTER_PATH);
        this.sslContext = sslContext != null ? sslContext : SSLContexts.custom().loadTrustMaterial((chain, authType) -> true).build();
        this.requestConfig = RequestConfig.custom().setConnectTimeout(connectTimeout).setSocketTimeout(readTimeout).build();
        this.gson = ExtDirectUtils.createGson(typeAdaptors);
    }

    @SuppressWarnings("unchecked")
    public <T> T build(Class<T> apiInterface) {
        return (T) Proxy.newProxyInstance(apiInterface.getClassLoader(), new Class<?>[]{apiInterface}, (proxy, method, args) -> {
            // Object methods are answered locally and never reach the router: equals is identity,
            // hashCode is the identity hash, and toString names the interface and the router URL.
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return apiInterface.getSimpleName() + "@" + routerUrl;
                }
            }
            // The interface's simple name is the action, so the remote action must be registered
            // under that name.
            return call(apiInterface.getSimpleName(), method, args);
        });
    }

    private Object call(String action, Method method, Object[] args) throws Exception {
        String tid = String.valueOf(transactionId.incrementAndGet());
        JsonObject request = new JsonObject();
        request.addProperty("action", action);
        request.addProperty("method", method.getName());
        // A method without parameters gets null args; sending an empty array keeps data a JSON
        // array.
        request.add("data", gson.toJsonTree(args != null ? args : new Object[0]));
        request.addProperty("type", "rpc");
        request.addProperty("tid", Integer.valueOf(tid));
        // Upper-case hex MD5 of action, method name and tid joined together; for action UserApi,
        // method list and tid 3 the digest input is UserApilist3. The router compares it
        // case-insensitively.
        request.addProperty("sid", DigestUtils.md5Hex(action + method.getName() + tid).toUpperCase());

        HttpPost post = new HttpPost(routerUrl);
        post.setConfig(requestConfig);
        post.setEntity(new StringEntity(request.toString(), ContentType.APPLICATION_JSON.withCharset(StandardCharsets.UTF_8)));
        String body;
        // A client is built and closed for every call; try-with-resources closes both it and the
        // response, even when an exception leaves the block.
        try (CloseableHttpClient client = HttpClients.custom().setSSLContext(sslContext).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).build();
             CloseableHttpResponse response = client.execute(post)) {
            // The body is read before the status check. A status other than 200 throws
            // IOException, which the proxy wraps in UndeclaredThrowableException unless the
            // interface method declares it.
            body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException(routerUrl + ": " + response.getStatusLine());
            }
        } catch (ConnectTimeoutException e) {
            throw new RpcConnectTimeoutException(e);
        } catch (HttpHostConnectException e) {
            throw new RpcHttpHostConnectException(e);
        }

        // Any answer with HTTP 200 must be one JSON object carrying a type field.
        JsonObject answer = JsonParser.parseString(body).getAsJsonObject();
        if ("exception".equals(answer.get("type").getAsString())) {
            String message = answer.has("message") && !answer.get("message").isJsonNull() ? answer.get("message").getAsString() : null;
            String where = answer.has("where") && !answer.get("where").isJsonNull() ? answer.get("where").getAsString() : null;
            throw new RuntimeException(message, createRemoteException(where, message));
        }
        JsonElement result = answer.get("result");
        // void methods return null even when a result is sent; otherwise the generic return type
        // lets collections such as List<Foo> keep their element type.
        return method.getReturnType() == void.class || result == null ? null : gson.fromJson(result, method.getGenericReturnType());
    }

    /**
     * An exception of the remote class when it is a Throwable known here with a message
     * constructor, a RuntimeException otherwise.
     */
    private static Throwable createRemoteException(String className, String message) {
        try {
            // The class is loaded without initialization. A null where makes forName throw, which
            // is caught and gives a RuntimeException with the text "null: message".
            Class<?> type = Class.forName(className, false, ExtDirectAdaptorBuilder.class.getClassLoader());
            if (Throwable.class.isAssignableFrom(type)) {
                // Needs a public constructor taking one String; a missing one, a non-Throwable
                // class or a failing constructor falls through to the generic RuntimeException.
                Constructor<?> constructor = type.getConstructor(String.class);
                return (Throwable) constructor.newInstance(message);
            }
        } catch (Exception | LinkageError e) {
            // not known here
        }
        return new RuntimeException(className + ": " + message);
    }
}
