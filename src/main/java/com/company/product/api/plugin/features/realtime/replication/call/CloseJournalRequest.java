/*
 * Journal-close request carrying the connection details and vmMorId, all set by the constructor
 * and changeable later through the chained setters.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class CloseJournalRequest extends AbstractJsonRequest {
    private String host;
    /**
     * Boxed, so a null port is accepted and kept.
     */
    private Integer port;
    private String username;
    /**
     * Kept out of toString, so printing the request leaves out the password.
     */
    @ToString.Exclude
    private String password;
    private String thumbprint;
    private String vmMorId;

    public CloseJournalRequest(String host, Integer port, String username, String password, String thumbprint, String vmMorId) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.thumbprint = thumbprint;
        this.vmMorId = vmMorId;
    }
}
