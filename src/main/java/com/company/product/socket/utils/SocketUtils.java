/*
 * Holds the Gson instance that socket code shares for JSON parts, plus null-tolerant shortcuts on
 * a receiving handler. The File adapter reduces a file to its name when writing, so no local path
 * travels. When reading, it turns that name back into a File, while the content is carried in a
 * separate part.
 */
package com.company.product.socket.utils;

import com.company.product.socket.handler.ReceivingDataFromSocketHandler;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;

public class SocketUtils {

    /**
     * The project's serializer; a file is written as its name, its data travels in its own part.
     */
    private static final Gson SHARED_GSON = SerializationUtils.createGsonSerializer()
            .registerTypeHierarchyAdapter(File.class, new TypeAdapter<File>() {
                @Override
                public void write(JsonWriter out, File file) throws IOException {
                    if (file == null) {
                        out.nullValue();
                    } else {
                        // Only getName is written, so /tmp/a/report.pdf becomes "report.pdf".
                        out.value(file.getName());
                    }
                }

                @Override
                public File read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    // The name comes back as a relative File, for example new File("report.pdf"),
                    // not the sender's path.
                    return new File(in.nextString());
                }
            })
            .create();

    public static Gson getSharedGsonInstance() {
        return SHARED_GSON;
    }

    /**
     * Returns false for a missing handler instead of throwing.
     */
    public static boolean isConnected(ReceivingDataFromSocketHandler handler) {
        return handler != null && handler.isConnected();
    }

    /**
     * Null without a handler.
     */
    public static String getPartnerHostAddress(ReceivingDataFromSocketHandler handler) {
        return handler != null ? handler.getPeerHost() : null;
    }
}
