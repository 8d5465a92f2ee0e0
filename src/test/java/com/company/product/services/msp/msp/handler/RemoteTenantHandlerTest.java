/*
 * Checks that when a tenant reconnects, a failure on its replaced connection does not drop the
 * tenant. Two handlers over unconnected SSL sockets are added to one proxy module and associated
 * with the same tenant one after the other; an IOException is then processed on the old handler,
 * and the tenant must still be connected.
 */
package com.company.product.services.msp.msp.handler;

import static org.junit.Assert.assertTrue;

import com.company.product.services.msp.msp.socket.MspProxyModule;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;

import java.io.IOException;
import java.lang.reflect.Proxy;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;

public class RemoteTenantHandlerTest {

    @Test
    public void failureOfAReplacedConnectionLeavesTheTenantsNewConnection() throws Exception {
        // Swallows every call and is passed for both alerter parameters of the module.
        Alerter quiet = (Alerter) Proxy.newProxyInstance(Alerter.class.getClassLoader(), new Class[]{Alerter.class},
                (proxy, method, args) -> null);
        MspProxyModule module = new MspProxyModule(quiet, quiet, null, new MultitenancyInfoService(), null, null);
        // createSocket with no arguments returns an unconnected socket, which is enough because no
        // data is sent.
        RemoteTenantHandler old = new RemoteTenantHandler("old", (SSLSocket) SSLSocketFactory.getDefault().createSocket(), module);
        RemoteTenantHandler replacement = new RemoteTenantHandler("replacement", (SSLSocket) SSLSocketFactory.getDefault().createSocket(), module);
        module.addNewHandler(old);
        module.associateHandlerWithTenant("old", "tenant");
        module.addNewHandler(replacement);
        // The later association gives the tenant its new connection.
        module.associateHandlerWithTenant("replacement", "tenant");

        old.processException(new IOException("connection reset"));

        assertTrue(module.isConnected("tenant"));
    }
}
