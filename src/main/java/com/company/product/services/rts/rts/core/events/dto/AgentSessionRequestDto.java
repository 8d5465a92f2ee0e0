/*
 * Carries the parameters for opening an agent session as a mutable bean whose setters return the
 * same instance, so a caller can build it in one chained expression. Nothing is validated or
 * derived. Every field stays null until set, except the snapshot flag, which starts false.
 */
package com.company.product.services.rts.rts.core.events.dto;

import com.company.product.api.services.credential.dto.CredentialDto;

public class AgentSessionRequestDto {
    private String vid;
    private String instance;
    private CredentialDto credentialDto;
    private String ipAddress;
    /**
     * Boxed so an unset port stays null, unlike the primitive snapshot flag.
     */
    private Integer port;
    private String transporterVid;

    /**
     * The explicit false equals the primitive default, so a snapshot is only requested when a
     * caller sets it.
     */
    private boolean createSnapshot = false;

    public String getVid() {
        return vid;
    }

    public AgentSessionRequestDto setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public String getInstance() {
        return instance;
    }

    public AgentSessionRequestDto setInstance(String instance) {
        this.instance = instance;
        return this;
    }

    public CredentialDto getCredentialDto() {
        return credentialDto;
    }

    public AgentSessionRequestDto setCredentialDto(CredentialDto credentialDto) {
        this.credentialDto = credentialDto;
        return this;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public AgentSessionRequestDto setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public AgentSessionRequestDto setPort(Integer port) {
        this.port = port;
        return this;
    }

    public String getTransporterVid() {
        return transporterVid;
    }

    public AgentSessionRequestDto setTransporterVid(String transporterVid) {
        this.transporterVid = transporterVid;
        return this;
    }

    public boolean isCreateSnapshot() {
        return createSnapshot;
    }

    public AgentSessionRequestDto setCreateSnapshot(boolean createSnapshot) {
        this.createSnapshot = createSnapshot;
        return this;
    }

    @Override
    public String toString() {
        // CredentialDto is rendered through its own toString, so whatever that prints ends up in
        // this text; transporterVid is printed without the quotes the other strings get, and null
        // fields appear as "null".
        return "AgentSessionRequestDto{" +
                "vid='" + vid + '\'' +
                ", instance='" + instance + '\'' +
                ", credentialDto=" + credentialDto +
                ", ipAddress='" + ipAddress + '\'' +
                ", port=" + port +
                ", transporterVid=" + transporterVid +
                ", createSnapshot=" + createSnapshot +
                '}';
    }
}
