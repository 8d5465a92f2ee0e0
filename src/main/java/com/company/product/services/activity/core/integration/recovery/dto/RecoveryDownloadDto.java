/*
 * Describes a recovery download: a download request, the hostname it relates to, and the inherited
 * session request and original activity id.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.services.flr.core.events.dto.DownloadRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;

/**
 * There is no toString override, so printing an instance uses RecoveryDto's version. That version
 * labels it RecoveryDto and shows only the session request and original activity id.
 */
public class RecoveryDownloadDto extends RecoveryDto {
    private DownloadRequestDto downloadRequest;
    private String hostname;

    /**
     * Covariant override, so a chain begun here can continue with setDownloadRequest and
     * setHostname.
     */
    @Override
    public RecoveryDownloadDto setSessionRequest(final SessionRequestDto sessionRequest) {
        this.sessionRequest = sessionRequest;
        return this;
    }

    public DownloadRequestDto getDownloadRequest() {
        return downloadRequest;
    }

    public RecoveryDownloadDto setDownloadRequest(final DownloadRequestDto downloadRequest) {
        this.downloadRequest = downloadRequest;
        return this;
    }

    public String getHostname() {
        return hostname;
    }

    public RecoveryDownloadDto setHostname(final String hostname) {
        this.hostname = hostname;
        return this;
    }
}
