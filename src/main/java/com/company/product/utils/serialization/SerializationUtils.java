/*
 * Configures Gson so Joda DateTime values travel as ISO-8601 strings, and adds helpers for JSON
 * writers and for logging maps. createGsonSerializer builds a fresh GsonBuilder holding the
 * DateTimeAdapter. The shared Gson is built from one such builder when the class loads. Callers
 * that need more adapters take their own builder, so their additions never reach the shared
 * instance. PrettyPrintingMap reads its map only when toString runs.
 */
package com.company.product.utils.serialization;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.stream.JsonWriter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The program's JSON serialization: Gson with Joda DateTime written as ISO-8601 text (read back
 * from that text or from epoch milliseconds).
 */
public class SerializationUtils {

    /**
     * Built once during class initialisation. Gson instances keep no per-call state, so all
     * threads can share this one.
     */
    private static final Gson SHARED_GSON = createGsonSerializer().create();

    private SerializationUtils() {
    }

    private static class DateTimeAdapter implements JsonSerializer<DateTime>, JsonDeserializer<DateTime> {
        @Override
        public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
            // DateTime.toString gives ISO-8601 with the value's own offset, which DateTime.parse
            // in deserialize reads back.
            return new JsonPrimitive(src.toString());
        }

        @Override
        public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                JsonPrimitive primitive = json.getAsJsonPrimitive();
                // A JSON number is epoch milliseconds in UTC, so 1000 becomes one second past the
                // epoch. Any other primitive is parsed as ISO-8601 text, keeping the offset
                // written in it.
                return primitive.isNumber() ? new DateTime(primitive.getAsLong(), DateTimeZone.UTC) : DateTime.parse(primitive.getAsString());
            } catch (RuntimeException e) {
                // Covers both a non-primitive element, where getAsJsonPrimitive throws, and text
                // that DateTime.parse rejects, so Gson callers see a single JsonParseException
                // type.
                throw new JsonParseException("not a date: " + json, e);
            }
        }
    }

    /**
     * A builder set up with the program's adapters, for callers that add their own.
     */
    public static GsonBuilder createGsonSerializer() {
        // A new builder on each call, so adapters one caller registers stay out of other builders
        // and out of the shared Gson.
        return new GsonBuilder().registerTypeAdapter(DateTime.class, new DateTimeAdapter());
    }

    /**
     * One thread-safe Gson with the program's adapters.
     */
    public static Gson getSharedGsonInstance() {
        return SHARED_GSON;
    }

    /**
     * A UTF-8 JSON writer on the stream; closing the writer closes the stream.
     */
    public static JsonWriter createJsonWriter(OutputStream stream) throws IOException {
        // The OutputStreamWriter buffers its encoded bytes, so output reaches the stream only once
        // the JsonWriter is flushed or closed.
        return new JsonWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
    }

    /**
     * Renders a map one entry per line, for the logs.
     */
    public static class PrettyPrintingMap<K, V> {
        /**
         * Kept by reference, not copied, so toString shows the map's contents at the time it is
         * called, in the map's iteration order.
         */
        private final Map<K, V> map;

        public PrettyPrintingMap(Map<K, V> map) {
            this.map = map;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("{");
            for (Map.Entry<K, V> entry : map.entrySet()) {
                builder.append(System.lineSeparator()).append("  ").append(entry.getKey()).append('=').append(entry.getValue());
            }
            // An empty map gives "{}". A map of a=1 and b=2 gives "{", then "  a=1" and "  b=2" on
            // their own lines, then "}" on a last line.
            return builder.append(map.isEmpty() ? "}" : System.lineSeparator() + "}").toString();
        }

        /**
         * The entries on one line, separated by commas.
         */
        public String toStringNoNewline() {
            StringBuilder builder = new StringBuilder("{");
            for (Map.Entry<K, V> entry : map.entrySet()) {
                // After the first entry the builder holds more than the opening brace, so only
                // later entries get the separator: a=1 and b=2 give "{a=1, b=2}".
                builder.append(builder.length() > 1 ? ", " : "").append(entry.getKey()).append('=').append(entry.getValue());
            }
            return builder.append('}').toString();
        }
    }
}
