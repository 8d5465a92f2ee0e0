/*
 * Base of the JSON requests handed to recovery scripts. Subclasses add their own fields, callers
 * chain the setters, and toJson turns the whole object into the text the script reads.
 * escapeSpecialChars serves subclasses that build parts of a JSON string by hand instead of going
 * through the shared mapper.
 */
package com.company.product.services.rts.rts.core.recovery;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The JSON request a recovery script reads from the file named by scriptName. Setters return this,
 * so subclasses narrow them for chaining.
 */
public abstract class ScriptRequest {

    /**
     * Shared by all requests. With NON_NULL, a field left null, such as an unset logFile, is left
     * out of the JSON instead of being written as null.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private boolean debug;
    private String logFile;
    private String scriptName;

    public boolean isDebug() {
        return debug;
    }

    public ScriptRequest setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public String getLogFile() {
        return logFile;
    }

    public ScriptRequest setLogFile(String logFile) {
        this.logFile = logFile;
        return this;
    }

    /**
     * Kept out of the JSON, so the script name only picks the file and never travels in the
     * request body.
     */
    @JsonIgnore
    public String getScriptName() {
        return scriptName;
    }

    public ScriptRequest setScriptName(String scriptName) {
        this.scriptName = scriptName;
        return this;
    }

    @JsonIgnore
    public String toJson() throws JsonProcessingException {
        // Serializes the runtime subclass, so its fields appear next to debug and logFile.
        return MAPPER.writeValueAsString(this);
    }

    /**
     * Escapes a value for a hand-built JSON string: backslashes, quotes and control characters.
     */
    protected String escapeSpecialChars(String value) {
        // A null value yields an empty string, never the text null.
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
