/*
 * Chainable request for finding, or adding, the transporter key on a Windows host, addressed by a
 * plain host string, entrance credentials and an SSH port. It extends AsyncSupportedRequest, so it
 * carries whatever that base type adds.
 */
package com.company.product.services.transporter.deploy.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.deploy.core.dto.EntranceCredentials;

public class DetectOrInjectWindowsTransporterKeyRequest extends AsyncSupportedRequest {

    private String host;
    private EntranceCredentials entranceCredentials;
    /**
     * Boxed Integer, so it stays null until setSshPort is called, unlike the primitive flag below.
     */
    private Integer sshPort;
    /**
     * Defaults to false; a caller that wants detection alone must call setDetectOnly(true) before
     * passing the request on.
     */
    private boolean detectOnly = false;

    public String getHost() {
        return host;
    }

    public DetectOrInjectWindowsTransporterKeyRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public EntranceCredentials getEntranceCredentials() {
        return entranceCredentials;
    }

    public DetectOrInjectWindowsTransporterKeyRequest setEntranceCredentials(EntranceCredentials entranceCredentials) {
        this.entranceCredentials = entranceCredentials;
        return this;
    }

    public Integer getSshPort() {
        return sshPort;
    }

    public DetectOrInjectWindowsTransporterKeyRequest setSshPort(Integer sshPort) {
        this.sshPort = sshPort;
        return this;
    }

    public boolean isDetectOnly() {
        return detectOnly;
    }

    public DetectOrInjectWindowsTransporterKeyRequest setDetectOnly(boolean detectOnly) {
        this.detectOnly = detectOnly;
        return this;
    }


}
