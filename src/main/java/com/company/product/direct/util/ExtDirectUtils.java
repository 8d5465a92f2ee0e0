/*
 * Builds the Gson used for remoting from three parts: the project's base serializer, File values
 * written as their bare name, and one factory per RuntimeTypeAdaptor that reads polymorphic values
 * by a type attribute. Each factory claims only the exact base type. It reads the whole value as a
 * tree, so it can look at the attribute before choosing the class.
 */
package com.company.product.direct.util;

import com.company.product.direct.util.serialization.RuntimeTypeAdaptor;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ExtDirectUtils {

    /**
     * The project's serializer with one factory per adaptor. A value declared as an adaptor's base
     * type is read as the class its type attribute names; a value without the attribute is read as
     * the base type itself.
     */
    public static Gson createGson(List<RuntimeTypeAdaptor> adaptors) {
        GsonBuilder builder = SerializationUtils.createGsonSerializer();
        // a file in an answer is written as its name, as on the socket
        builder.registerTypeHierarchyAdapter(File.class, (JsonSerializer<File>) (file, type, context) -> new JsonPrimitive(file.getName()));
        // A null list gives a serializer without adaptors.
        if (adaptors != null) {
            for (RuntimeTypeAdaptor adaptor : adaptors) {
                builder.registerTypeAdapterFactory(new RuntimeTypeAdaptorFactory(adaptor));
            }
        }
        return builder.create();
    }

    private static class RuntimeTypeAdaptorFactory implements TypeAdapterFactory {
        private final RuntimeTypeAdaptor adaptor;

        RuntimeTypeAdaptorFactory(RuntimeTypeAdaptor adaptor) {
            this.adaptor = adaptor;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null lets Gson try other factories. Only the exact base type is claimed,
            // so a field declared as a subclass is left alone.
            if (type.getRawType() != adaptor.getBaseType()) {
                return null;
            }
            // The delegate skips this factory, so writing or reading a plain base value does not
            // come back here and loop.
            final TypeAdapter<T> baseAdapter = gson.getDelegateAdapter(this, type);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    // A subclass value is written with its runtime class's adapter so its own
                    // fields are kept. That class is not the base type, so this factory does not
                    // claim it again.
                    if (value == null || value.getClass() == adaptor.getBaseType()) {
                        baseAdapter.write(out, value);
                    } else {
                        ((TypeAdapter<T>) gson.getAdapter(value.getClass())).write(out, value);
                    }
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    // The whole value is read into a tree first because the type attribute may
                    // come after other properties.
                    JsonElement tree = JsonParser.parseReader(in);
                    if (!tree.isJsonObject()) {
                        return baseAdapter.fromJsonTree(tree);
                    }
                    JsonElement typeName = ((JsonObject) tree).get(adaptor.getTypeAttribute());
                    if (typeName == null || typeName.isJsonNull()) {
                        return baseAdapter.fromJsonTree(tree);
                    }
                    // With attribute type, {"type":"X",...} is read as the class getConcreteType
                    // returns for X, through the delegate so a concrete type equal to the base
                    // does not loop.
                    Class<?> concreteType = adaptor.getConcreteType(typeName.getAsString());
                    return (T) gson.getDelegateAdapter(RuntimeTypeAdaptorFactory.this, TypeToken.get(concreteType)).fromJsonTree(tree);
                }
            };
        }
    }
}
