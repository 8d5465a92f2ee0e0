/*
 * Carries the inputs of a file search script run: folders, extensions, names to skip, a result
 * limit, a search condition and host account credentials, with Lombok generating every getter and
 * setter.
 */
package com.company.product.services.rts.rts.core;

import com.company.product.services.rts.util.ScriptRequest;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Request of the file searcher script: which folders to search for which file extensions, the
 * names to skip and the host account the script runs with.
 */
@Getter
@Setter
public class SearchScriptRequest extends ScriptRequest {
    private List<String> extensions;
    private List<String> ignoring;
    private List<String> paths;
    private Integer limit;
    private String searchCondition;
    private String username;
    private String password;

    public SearchScriptRequest(String fileName) {
        super(fileName);
    }
}
