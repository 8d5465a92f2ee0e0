/*
 * Parameters for looking for a transporter key on a remote host: the transporter type, the target
 * operating system, the host, entrance credentials, an SSH port and an optional proxy transporter
 * host. The no-argument constructor leaves every field null. Each setter stores its value and
 * returns this for chaining, and nothing checks that the fields are consistent with one another.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@SuppressWarnings( { "UnusedDeclaration" })
public class DetectTransporterKeyOnHostRequest {

    private TransporterHost.TYPE type;
    private TARGET_OS          targetOs;
    private String             host;
    private EntranceCredentials entranceCredentials;
    // Boxed Integer, so it stays null unless setSshPort is called; no default port is applied
    // here.
    private Integer            sshPort;
    // Null unless set; this class only carries the host and does not decide whether the detection
    // goes through it.
    private TransporterHost    proxyTransporterHost;

    // Only two operating systems can be named; a null targetOs means setTargetOs was never called.
    public enum TARGET_OS {
        WINDOWS,
        LINUX
    }

    public DetectTransporterKeyOnHostRequest() {
    }

    public DetectTransporterKeyOnHostRequest setType(
        TransporterHost.TYPE type
    ) {
        this.type = type;

        return this;
    }

    public DetectTransporterKeyOnHostRequest setTargetOs(
        TARGET_OS targetOs
    ) {
        this.targetOs = targetOs;

        return this;
    }

    public DetectTransporterKeyOnHostRequest setHost(
        String host
    ) {
        this.host = host;

        return this;
    }

    public DetectTransporterKeyOnHostRequest setEntranceCredentials(
        EntranceCredentials entranceCredentials
    ) {
        this.entranceCredentials = entranceCredentials;

        return this;
    }

    public DetectTransporterKeyOnHostRequest setSshPort(
        final Integer sshPort
    ) {
        this.sshPort = sshPort;

        return this;
    }

    public DetectTransporterKeyOnHostRequest setProxyTransporterHost(TransporterHost proxyTransporterHost) {
        this.proxyTransporterHost = proxyTransporterHost;

        return this;
    }

    public TransporterHost.TYPE getType() {
        return type;
    }

    public TARGET_OS getTargetOs() {
        return targetOs;
    }

    public String getHost() {
        return host;
    }

    public EntranceCredentials getEntranceCredentials() {
        return entranceCredentials;
    }

    public Integer getSshPort() {
        return sshPort;
    }

    public TransporterHost getProxyTransporterHost() {
        return proxyTransporterHost;
    }

}
