/*
 * Static helpers for calls over HTTP: they read the caller address, split a call's data into typed
 * arguments, and write file downloads. getTemporaryDto classifies the data, and extractJsonInput
 * and extractStringInput then read one argument at a time by position, from JSON or from text.
 * Both file helpers share one Content-Disposition builder that gives an ASCII name and a UTF-8
 * encoded name.
 */
package com.company.product.direct.server.util;

import com.company.product.direct.WrappedHttpRequestImpl;
import com.company.product.direct.WrappedHttpResponseImpl;
import com.company.product.direct.dto.TemporaryUtilDto;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

public class ExtDirectWebUtils {

    /**
     * Fallback content type, used when detection is off or finds nothing.
     */
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    public static String getAddressFromRequest(WrappedHttpRequestImpl request) {
        return request.getRemoteAddr();
    }

    /**
     * Describes the "data" of a call: an array gives one argument per element, an object is the
     * single argument, and any other value is kept as text.
     */
    public static TemporaryUtilDto getTemporaryDto(JsonElement data) {
        // Missing data and a JSON null give the same result, with a count of 0. An array's count
        // is its size, so [1, 2, 3] gives 3.
        if (data == null || data.isJsonNull()) {
            return new TemporaryUtilDto(false, false, 0, null);
        }
        if (data.isJsonArray()) {
            return new TemporaryUtilDto(true, false, data.getAsJsonArray().size(), null);
        }
        if (data.isJsonObject()) {
            return new TemporaryUtilDto(false, true, 1, null);
        }
        // Any other primitive is kept as its text, so 42 becomes "42" and true becomes "true",
        // with a count of 1.
        return new TemporaryUtilDto(false, false, 1, data.getAsString());
    }

    /**
     * The argument at readPoint, converted to type; null when the input holds fewer arguments. An
     * object input only has the argument at 0.
     */
    public static Object extractJsonInput(boolean isJsonArray, int parameterCount, int readPoint, JsonElement data, Type type, Gson gson) {
        // Positions at or past parameterCount give null rather than an error. With an object input
        // and a count of 1, position 0 returns the whole object and position 1 returns null.
        if (readPoint >= parameterCount) {
            return null;
        }
        JsonElement element = isJsonArray ? ((JsonArray) data).get(readPoint) : data;
        return gson.fromJson(element, type);
    }

    /**
     * Text input holds comma separated arguments; the one at readPoint is converted to type, or
     * null when there are fewer.
     */
    public static Object extractStringInput(String arrayStr, int readPoint, Type type, Gson gson) {
        // A limit of -1 keeps trailing empty values, so "a,b," gives three values and the last one
        // is empty.
        String[] values = arrayStr.split(",", -1);
        if (readPoint >= values.length) {
            return null;
        }
        String value = values[readPoint].trim();
        // Strings are returned trimmed and unconverted. Other types are read from a JSON
        // primitive, so " 5 " becomes 5 for an int.
        return String.class.equals(type) ? value : gson.fromJson(new JsonPrimitive(value), type);
    }

    /**
     * Writes the file as the response body.
     */
    public static void sendFile(WrappedHttpResponseImpl response, WrappedHttpRequestImpl request, File file,
                                boolean autodetectMimeType, boolean sendAsAttachment) throws IOException {
        // Detection goes by the file name through the servlet context's mapping.
        String mimeType = autodetectMimeType ? request.getServletContext().getMimeType(file.getName()) : null;
        response.setContentType(mimeType != null ? mimeType : DEFAULT_MIME_TYPE);
        // The full size is set before the body is copied, so the client knows the length in
        // advance.
        response.setContentLengthLong(file.length());
        response.setHeader("Content-Disposition", contentDisposition(sendAsAttachment ? "attachment" : "inline", file.getName()));
        FileUtils.copyFile(file, response.getOutputStream());
    }

    /**
     * Sets the headers of a file download named fileName; the caller writes the body. Without a
     * mime type it is taken from the file name.
     */
    public static void prepareFileResponse(WrappedHttpResponseImpl response, WrappedHttpRequestImpl request, String fileName, String mimeType) {
        if (mimeType == null) {
            mimeType = request.getServletContext().getMimeType(fileName);
        }
        response.setContentType(mimeType != null ? mimeType : DEFAULT_MIME_TYPE);
        response.setHeader("Content-Disposition", contentDisposition("attachment", fileName));
    }

    private static String contentDisposition(String type, String fileName) {
        // The plain filename is an ASCII fallback in which characters outside printable ASCII,
        // quotes and backslashes become underscores, so résumé "v2".pdf becomes r_sum_ _v2_.pdf.
        String asciiName = fileName.replaceAll("[^\\x20-\\x7e]|[\"\\\\]", "_");
        // URLEncoder writes a space as + and a literal + as %2B, so replacing + afterwards only
        // turns spaces into %20, and a b.pdf becomes a%20b.pdf.
        String encodedName = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
        return type + "; filename=\"" + asciiName + "\"; filename*=UTF-8''" + encodedName;
    }
}
