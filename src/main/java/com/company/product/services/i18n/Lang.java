/*
 * Translates keys through bundles held in static state: the first get call loads every matching
 * properties file into a map keyed by locale suffix, and later calls reuse that map. A lookup
 * tries the full locale, then its language, then the base bundle, and the first bundle holding the
 * key wins. The pattern found is formatted by a replaceable strategy, which by default is an ICU
 * MessageFormat in the current locale.
 */
package com.company.product.services.i18n;

import com.ibm.icu.text.MessageFormat;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Server side translations. Every "i18n/messages-*.properties" resource on the classpath is read
 * once (UTF-8); a file named "messages-part_de_DE.properties" holds the texts of locale de_DE and
 * the files without a locale suffix the default (English) texts. A key that no bundle holds is
 * returned as it is.
 */
public class Lang {

    /**
     * Formats a translated pattern with its arguments; an ICU message format until one is set.
     */
    @FunctionalInterface
    public interface MessageFormatStrategy {
        /**
         * Receives the raw bundle pattern and an argument array that is never null, because get
         * substitutes an empty one.
         */
        String format(String value, Object[] arguments);
    }

    private static final String BUNDLE_PATTERN = "classpath*:i18n/messages-*.properties";
    /**
     * The suffix under which files without a locale part are stored, and the last step of every
     * lookup.
     */
    private static final String BASE_BUNDLE = "";

    /**
     * Volatile, so a locale set by one thread is seen by the next get in another thread.
     */
    private static volatile Locale defaultLocale = new Locale("en", "US");

    /**
     * Reads getLocale on every format call, so a later setDefaultLocale also changes how texts are
     * formatted.
     */
    private static volatile MessageFormatStrategy messageFormatStrategy = (value, arguments) -> new MessageFormat(value, getLocale()).format(arguments);

    /**
     * Locale suffix ("" for the base bundle) to its texts, loaded on first use.
     */
    private static volatile Map<String, Properties> bundles;

    public static String get(String key, Object... args) {
        // A null key gives null, not the key text.
        if (key == null) {
            return null;
        }

        String value = lookup(getLocale(), key);
        if (value == null) {
            // Missing keys come back unformatted with their arguments ignored, e.g. get("a.b", 5)
            // gives "a.b".
            return key;
        }

        // E.g. a pattern "{0} jobs" with the argument 3 gives "3 jobs" under the default strategy.
        return messageFormatStrategy.format(value, args == null ? new Object[0] : args);
    }

    public static void setMessageFormatStrategy(MessageFormatStrategy strategy) {
        // Replaces the formatter for all later calls in the whole JVM, since the field is static.
        messageFormatStrategy = strategy;
    }

    public static void setDefaultLocale(Locale locale) {
        defaultLocale = locale;
    }

    public static Locale getDefaultLocale() {
        return defaultLocale;
    }

    /**
     * The locale texts are rendered in; the server renders all texts in its default locale.
     */
    public static Locale getLocale() {
        return defaultLocale;
    }

    private static String lookup(Locale locale, String key) {
        Map<String, Properties> all = getBundles();
        // For de_DE the search order is "de_DE", then "de", then the base bundle; the key only has
        // to be present, so a key with an empty value still wins over a fallback.
        for (String suffix : new String[]{locale.toString(), locale.getLanguage(), BASE_BUNDLE}) {
            Properties properties = all.get(suffix);
            if (properties != null && properties.containsKey(key)) {
                return properties.getProperty(key);
            }
        }
        return null;
    }

    private static Map<String, Properties> getBundles() {
        // Double-checked loading: the volatile field lets later callers skip the lock, and the
        // second check stops two threads from both loading.
        if (bundles == null) {
            synchronized (Lang.class) {
                if (bundles == null) {
                    bundles = loadBundles();
                }
            }
        }
        return bundles;
    }

    private static Map<String, Properties> loadBundles() {
        Map<String, Properties> result = new HashMap<>();
        try {
            // The classpath*: prefix collects matching files from every classpath root, so several
            // modules can add texts.
            Resource[] resources = new PathMatchingResourcePatternResolver(Lang.class.getClassLoader()).getResources(BUNDLE_PATTERN);
            for (Resource resource : resources) {
                // "messages-core_de_DE.properties" gives the suffix "de_DE", "messages-core.properties" gives ""
                String name = resource.getFilename().replaceFirst("\\.properties$", "");
                // The suffix starts after the first underscore in the name.
                int separator = name.indexOf('_');
                String suffix = separator < 0 ? BASE_BUNDLE : name.substring(separator + 1);

                try (Reader reader = new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8)) {
                    // Files with the same suffix are merged into one Properties, and a key
                    // repeated across them keeps the value loaded last.
                    result.computeIfAbsent(suffix, s -> new Properties()).load(reader);
                }
            }
        } catch (Exception e) {
            // A read failure is printed, and the bundles gathered so far are kept and cached, so
            // keys missing from them fall back to themselves.
            e.printStackTrace();
        }
        return result;
    }
}
