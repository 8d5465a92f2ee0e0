/*
 * Holds a parsed script answer; only code decides success. The lists start empty, so an answer
 * that leaves out warnings or data still gives empty lists.
 */
package com.company.product.services.rts.rts.core.recovery;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The JSON answer of a recovery script: code 0 on success, a message, warnings and the data items.
 */
@Getter
@Setter
public class ScriptResponseData<T> {
    private int code;
    private String message;
    private List<String> warnings = new ArrayList<>();
    private List<T> data = new ArrayList<>();

    public boolean isSuccess() {
        return code == 0;
    }
}
