/*
 * The argument to FlrSession.createOlrSession. Unlike the other calls it extends no Request base,
 * and it carries only the database path.
 */
package com.company.product.api.plugin.features.flr.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class FlrOpenApplicationSessionRequest {
    /** The database file, as a path in the file level session. */
    private String path;

    public FlrOpenApplicationSessionRequest(String path) {
        this.path = path;
    }
}
