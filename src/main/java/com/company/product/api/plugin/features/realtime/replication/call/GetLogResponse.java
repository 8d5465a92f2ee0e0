/*
 * Adds a file name and the encoded file content; the content is excluded from toString, so
 * printing the response leaves it out.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A log file of the host; the data is the file content in Base64.
 */
@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class GetLogResponse extends AbstractJsonResponse {
    private String fileName;
    @ToString.Exclude
    private String data;
}
