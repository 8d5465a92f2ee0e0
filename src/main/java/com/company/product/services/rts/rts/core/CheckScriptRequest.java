/*
 * Holds the arguments an environment checker script is run with: the volumes to check, the
 * application type they are checked for, and a username and password. Lombok generates getters and
 * setters for all four fields, which start out null; the script itself goes to the ScriptRequest
 * constructor.
 */
package com.company.product.services.rts.rts.core;

import com.company.product.services.flr.FlrConstants;
import com.company.product.services.rts.util.RecoveryScript;
import com.company.product.services.rts.util.ScriptRequest;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Request of the environment checker script: the mounted volumes and the application they are
 * checked for.
 */
@Getter
@Setter
public class CheckScriptRequest extends ScriptRequest {
    private List<String> volumes;
    private FlrConstants.APP_TYPE type;
    private String username;
    private String password;

    public CheckScriptRequest(RecoveryScript script) {
        super(script);
    }
}
