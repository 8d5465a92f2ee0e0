/*
 * Carries the settings of one Exchange recovery script call. Lombok generates a getter and a
 * setter for every field, so the fields are set one by one after construction.
 */
package com.company.product.services.rts.exchange.core;

import com.company.product.services.rts.util.RecoveryScript;
import com.company.product.services.rts.util.ScriptRequest;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Request of the Exchange recovery scripts: the items, where they go and how existing items are
 * treated, and the host account the scripts run with.
 */
@Getter
@Setter
public class ExchangeRecoveryScriptRequest extends ScriptRequest {
    private String behaviour;
    private List<String> volumes;
    private List<String> files;
    private String database;
    private String mailbox;
    private String path;
    private String location;
    private String exportType;
    private User credentials;
    private String username;
    private String password;

    /**
     * The recovery script this request belongs to is handed to the base request.
     */
    public ExchangeRecoveryScriptRequest(RecoveryScript script) {
        super(script);
    }
}
