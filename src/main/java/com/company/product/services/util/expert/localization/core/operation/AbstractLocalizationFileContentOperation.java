/*
 * Reads, merges and rewrites JavaScript localization files whose strings sit in an object literal
 * passed to Ext.apply(Lang, ...). Reading cuts that literal out, parses it with Gson and flattens
 * nested objects into two parallel lists of dotted keys and string values. Writing rebuilds the
 * nesting from those lists and replaces everything from the literal's opening brace onward. The
 * merge copies values into a source content from an incoming content by case-insensitive key, so a
 * typical flow reads both files, merges them, then writes the source lists back.
 */
package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationServiceException;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public abstract class AbstractLocalizationFileContentOperation extends AbstractLocalizationOperation {

    /**
     * The two lists are parallel, so value i belongs to key i. The getters return the lists passed
     * to the constructor, so a change made through a getter changes this content.
     */
    public static class JavascriptFileContent {

        private List<String> keys;
        private List<String> values;

        public List<String> getKeys() {
            return keys;
        }

        public List<String> getValues() {
            return values;
        }

        public JavascriptFileContent(List<String> keys, List<String> values) {
            this.keys = keys;
            this.values = values;
        }
    }

    protected JavascriptFileContent getJavascriptLocalizationFileContent(File file) throws IOException, ExpertLocalizationServiceException {
        String rawText = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        try {
            return getJavascriptLocalizationFileContent(rawText);
        } catch (Throwable t) {
            // Any failure from the string overload, including a Gson syntax error, its own
            // ExpertLocalizationServiceException or the arrays-not-supported exception, is
            // rethrown with the file path and a description of the cause.
            throw new ExpertLocalizationServiceException(Lang.get("services.expert.localization.invalid.javascript.text2", file.getPath(), Utils.getDescription(t)));
        }
    }

    /**
     * Parses the object literal passed to Ext.apply(Lang, ...) into flattened
     * dotted keys and their values.
     */
    protected JavascriptFileContent getJavascriptLocalizationFileContent(String sourceText) throws ExpertLocalizationServiceException {
        int textStart = sourceText.indexOf("Ext.apply(Lang");
        // textEnd is the first "});" in the whole text, and textStart becomes the first brace
        // after Ext.apply(Lang. The substring keeps one character past textEnd, so for
        // Ext.apply(Lang, {"a": "b"}); it yields {"a": "b"}.
        int textEnd = sourceText.indexOf("});");
        textStart = sourceText.indexOf("{", textStart);
        if (!(textStart > 0 && textEnd > 0 && textEnd > textStart)) {
            throw new ExpertLocalizationServiceException(Lang.get("services.expert.localization.invalid.javascript.text"));
        }
        String text = sourceText.substring(textStart, textEnd + 1);
        // join string literals concatenated with "+"
        text = text.replaceAll("\"\\s*\\+\\s*\"", "");
        // The sliced text must now parse as a JSON object, for example {"a": "x" + "y"} has
        // already become {"a": "xy"}.
        JsonObject object = SerializationUtils.getSharedGsonInstance().fromJson(text, JsonObject.class);
        // The capacity of 300 only pre-sizes the lists, and files with more keys simply make them
        // grow.
        List<String> keys = new ArrayList<>(300);
        List<String> values = new ArrayList<>(300);
        visitAllLevels(object, keys, values, "");
        return new JavascriptFileContent(keys, values);
    }

    /**
     * Processes object recursively, collecting dotted keys and their values
     */
    private void visitAllLevels(JsonObject object, List<String> keys, List<String> values, String fullParentKey) {
        // Keys are visited in keySet order and each leaf adds one key and one value, which keeps
        // the two lists paired. For example, {"a": {"b": "x"}, "c": "y"} yields keys a.b and c
        // with values x and y.
        for (String key : object.keySet()) {
            JsonElement item = object.get(key);
            // At the top level fullParentKey is empty, so keys get no leading dot.
            String fullKey = fullParentKey.length() == 0 ? key : fullParentKey + "." + key;
            if (item instanceof JsonObject) {
                visitAllLevels((JsonObject) item, keys, values, fullKey);
            } else if (item instanceof JsonArray) {
                throw new FeatureNotSupportedException("arrays as values are not supported");
            } else {
                keys.add(fullKey);
                // getAsString turns numbers and booleans into text, so they are written back as
                // strings, while a JSON null makes getAsString throw.
                values.add(item.getAsString());
            }
        }
    }

    /**
     * The output is the original text up to the opening brace, then the JSON rebuilt from keys and
     * values, then ");". Any text after the original closing sequence is not carried over.
     */
    protected void setJavascriptLocalizationFileContent(File file, List<String> keys, List<String> values) throws IOException, ExpertLocalizationServiceException {
        String rawText = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        int textStart = rawText.indexOf("Ext.apply(Lang");
        int textEnd = rawText.indexOf("});");
        textStart = rawText.indexOf("{", textStart);
        if (!(textStart > 0 && textEnd > 0 && textEnd > textStart)) {
            throw new ExpertLocalizationServiceException(Lang.get("services.expert.localization.invalid.javascript.text"));
        }
        String resultingText = rawText.substring(0, textStart);
        String jsonText = SerializationUtils.getSharedGsonInstance().toJson(toJson(keys, values));
        resultingText += jsonText + ");";
        FileUtils.writeStringToFile(file, resultingText, StandardCharsets.UTF_8);
    }

    /**
     * Each dotted key is split on periods, missing intermediate objects are created, and the last
     * segment is set as a string property. For example, keys a.b and a.c with values x and y give
     * {"a":{"b":"x","c":"y"}}. If a key appears twice, the later value replaces the earlier one.
     */
    private JsonElement toJson(List<String> keys, List<String> values) {
        JsonObject root = new JsonObject();
        for (int i = 0; i < keys.size(); i++) {
            String fullPath = keys.get(i);
            String properties[] = fullPath.split("\\.");
            JsonObject currentElement;
            if (properties.length > 1) {
                currentElement = preCreatePath(root, properties);
            } else {
                currentElement = root;
            }
            String key = properties[properties.length - 1];
            currentElement.addProperty(key, values.get(i));
        }

        return root;
    }

    /**
     * Walks every segment except the last and returns the object that will hold the leaf. The cast
     * throws ClassCastException when a segment already holds a string, for example when key a is
     * added before a.b.
     */
    private JsonObject preCreatePath(JsonObject result, String properties[]) {
        JsonObject currentElement = result;
        for (int i = 0; i < properties.length - 1; i++) {
            String key = properties[i];
            JsonObject element = (JsonObject) currentElement.get(key);
            if (element == null) {
                // The assignment inside the call adds the new object and also makes it the current
                // one.
                currentElement.add(key, currentElement = new JsonObject());
            } else {
                currentElement = element;
            }
        }
        return currentElement;
    }

    /**
     * Merge content between two javascript file declarations.
     * Result in sourceContent
     */
    protected void mergeJavascriptLocalizationFileContent(JavascriptFileContent sourceContent, JavascriptFileContent incomingContent) {
        // Only values change: source keys that have no match keep their value, and incoming keys
        // missing from the source are ignored. Matching ignores case and takes the first incoming
        // match, so source a.b with incoming A.B=z becomes z. The inner scan makes the cost grow
        // with the product of the two key counts, and the source values list must allow set.
        List<String> keys = sourceContent.getKeys();
        List<String> incomingContentKeys = incomingContent.getKeys();
        List<String> incomingContentValues = incomingContent.getValues();
        for (int i = 0; i < keys.size(); i++) {
            String sourceKey = keys.get(i);
            String newValue = null;
            boolean found = false;
            for (int j = 0; j < incomingContentKeys.size(); j++) {
                String key = incomingContentKeys.get(j);
                if (key.equalsIgnoreCase(sourceKey)) {
                    found = true;
                    newValue = incomingContentValues.get(j);
                    break;
                }
            }
            if (found) {
                sourceContent.getValues().set(i, newValue);
            }
        }
    }
}
