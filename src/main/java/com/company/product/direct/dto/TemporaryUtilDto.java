/*
 * Immutable classification of call data, read by the router when it builds arguments: the two
 * flags select JSON extraction, and otherwise the stored text is used.
 */
package com.company.product.direct.dto;

/**
 * The shape of the "data" of a remoting call: a JSON array of arguments, a single JSON object, or
 * anything else kept as text.
 */
public class TemporaryUtilDto {
    private final boolean jsonArrayInput;
    private final boolean jsonObjectInput;
    /**
     * Passed to the JSON extraction together with the read position of each parameter.
     */
    private final int parameterCount;
    /**
     * Consulted by the router only when neither flag is set; a null here leaves the non-file
     * parameters null.
     */
    private final String arrayStr;

    public TemporaryUtilDto(boolean jsonArrayInput, boolean jsonObjectInput, int parameterCount, String arrayStr) {
        this.jsonArrayInput = jsonArrayInput;
        this.jsonObjectInput = jsonObjectInput;
        this.parameterCount = parameterCount;
        this.arrayStr = arrayStr;
    }

    public boolean isJsonArrayInput() {
        return jsonArrayInput;
    }

    public boolean isJsonObjectInput() {
        return jsonObjectInput;
    }

    public int getParameterCount() {
        return parameterCount;
    }

    /**
     * The text of input that is neither an array nor an object, null otherwise.
     */
    public String getArrayStr() {
        return arrayStr;
    }
}
