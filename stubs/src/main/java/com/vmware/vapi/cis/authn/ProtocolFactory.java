/* Stand-in for the vSphere Automation SDK (vAPI runtime and CIS bindings, not served by Maven Central): only the members this project calls. */
package com.vmware.vapi.cis.authn;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.protocol.ProtocolConnection;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;

/**
 * Opens connections to automation endpoints.
 */
public class ProtocolFactory {

    /**
     * The trust store and HTTP settings are ignored here, while the SDK's connection uses them.
     */
    public ProtocolConnection getHttpConnection(String url, KeyStore trustStore, HttpConfiguration config) {
        try {
            return new ProtocolConnection(new ApiProvider(new URL(url).getHost()));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(url, e);
        }
    }
}
