/*
 * Wraps the result of running a recovery script: the command outcome plus the answer text, which
 * is parsed on demand into ScriptResponseData. Failure combines both sources, and an answer that
 * cannot be parsed becomes a failed result rather than an exception.
 */
package com.company.product.services.rts.rts.core.recovery;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * What a recovery script run left: the exit of its command and the JSON answer it wrote.
 */
public class ScriptResponse {

    /**
     * Fields of the answer that ScriptResponseData does not declare are skipped instead of failing
     * the parse.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final ExecuteCommandResponse commandResponse;
    private final String response;

    public ScriptResponse(ExecuteCommandResponse commandResponse, String response) {
        this.commandResponse = commandResponse;
        // A null or blank answer becomes {}, which parses to code 0, so a script that wrote
        // nothing counts as successful. Every byte order mark character is removed before the
        // answer is stored.
        this.response = response == null || response.trim().isEmpty() ? "{}" : response.replace("\uFEFF", "");
    }

    public ExecuteCommandResponse getCommandResponse() {
        return commandResponse;
    }

    public String getResponse() {
        return response;
    }

    /**
     * Failed when the command failed or the script reports a code other than 0.
     */
    public boolean isFailed() {
        // Parses the answer again on every call. Object.class leaves the data items untyped, since
        // only the code matters here.
        return (commandResponse != null && commandResponse.isFailed()) || !getResult(Object.class).isSuccess();
    }

    /**
     * The answer read with data items of the given type; an answer that cannot be read counts as
     * failed with code -1.
     */
    public <T> ScriptResponseData<T> getResult(Class<T> type) {
        try {
            // Builds ScriptResponseData<T> as a full type so the data items are read as T instead
            // of as generic maps.
            JavaType javaType = MAPPER.getTypeFactory().constructParametricType(ScriptResponseData.class, type);
            return MAPPER.readValue(response, javaType);
        } catch (IOException e) {
            // Example: an answer that is not JSON gives code -1 and the parser's message, so
            // isSuccess is false.
            ScriptResponseData<T> data = new ScriptResponseData<>();
            data.setCode(-1);
            data.setMessage(e.getMessage());
            return data;
        }
    }
}
