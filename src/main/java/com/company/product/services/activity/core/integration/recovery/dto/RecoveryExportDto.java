/*
 * Adds an export request to the base session request and original activity id, with setters that
 * return this class's type for chaining.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.services.flr.core.events.dto.ExportRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;

public class RecoveryExportDto extends RecoveryDto {
    private ExportRequestDto exportRequest;

    /**
     * The narrowed return type lets setExportRequest follow this call in a chain without a cast.
     */
    @Override
    public RecoveryExportDto setSessionRequest(final SessionRequestDto sessionRequest) {
        this.sessionRequest = sessionRequest;
        return this;
    }

    public ExportRequestDto getExportRequest() {
        return exportRequest;
    }

    public RecoveryExportDto setExportRequest(final ExportRequestDto exportRequest) {
        this.exportRequest = exportRequest;
        return this;
    }

    @Override
    public String toString() {
        // Prints the export request first, then the session request. The original recovery
        // activity id is not included.
        return "RecoveryExportDto{" +
                "exportRequest=" + exportRequest +
                ", sessionRequest=" + sessionRequest +
                '}';
    }
}
