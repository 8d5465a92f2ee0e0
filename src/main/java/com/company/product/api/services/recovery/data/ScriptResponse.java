/*
 * A generic bean whose data list holds items of type T. Both lists start empty, so the getters
 * return empty lists until they are set.
 */
package com.company.product.api.services.recovery.data;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The JSON answer a recovery script writes: code 0 on success, its message, warnings and data
 * items.
 */
@Getter
@Setter
public class ScriptResponse<T> {
    /**
     * This is primitive, so a response that never sets it reads 0, the same as success.
     */
    private int code;
    private String message;
    private List<String> warnings = new ArrayList<>();
    private List<T> data = new ArrayList<>();
}
