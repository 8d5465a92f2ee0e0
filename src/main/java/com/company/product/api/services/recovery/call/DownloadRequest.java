/*
 * Holds the parameters of a download as a mutable bean. Lombok generates its getters and setters,
 * and chained accessors make each setter return the request, so calls can be strung together.
 */
package com.company.product.api.services.recovery.call;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Downloads items of a session, packed in a zip file unless a single file is asked for unpacked.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DownloadRequest {
    private String sessionUuid;
    private List<String> paths;
    private List<FileRecoverPathObjects> pathObjects;
    /**
     * This is a primitive, so a request that never sets it reads false.
     */
    private boolean pack;
    private ENCODING encoding;
    private Map<String, String> options;
    private Integer clientTimeOffsetToUtc;

    public enum ENCODING {
        DEFAULT,
        ALTERNATIVE
    }
}
