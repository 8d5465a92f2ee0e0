/*
 * Holds the parameters of an email forward as a bean with chained setters. It has no generated
 * toString, so printing it shows only the default object identity.
 */
package com.company.product.api.services.recovery.call;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Sends items of a session by email, attached as a zip file unless a single file is sent unpacked.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ForwardRequest {
    private String sessionUuid;
    private String to;
    private String cc;
    private String subject;
    private String body;
    private List<String> paths;
    private List<String> names;
    private List<FileRecoverPathObjects> pathObjects;
    private boolean pack;
    /**
     * Reuses the encoding enum of DownloadRequest, so a value added there applies to forwards as
     * well.
     */
    private DownloadRequest.ENCODING encoding;
    private Map<String, String> options;
    private Integer clientTimeOffsetToUtc;
}
