/*
 * Static builders for modifiable lists, sets and maps, and null-tolerant checks, comparisons and
 * printing. The list and set builders accept a null source and return an empty collection. The two
 * map builders share fill, which pairs up alternating arguments. The class is never instantiated.
 */
package com.company.product.utils;

import com.company.product.services.core.annotations.N;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Short-hand builders and checks of collections.
 */
public class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * Array of the given items.
     */
    @SafeVarargs
    public static <T> T[] ar(T... items) {
        // Returns the varargs array itself, so passing an existing array hands back that same
        // array, not a copy.
        return items;
    }

    /**
     * Modifiable list of the given items.
     */
    @SafeVarargs
    public static <T> ArrayList<T> arl(T... items) {
        // A null array, as from arl((Object[]) null), gives an empty list; otherwise the elements
        // are copied, so later changes to the array do not reach the list.
        return items == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(items));
    }

    /**
     * Modifiable list with the elements of the collection.
     */
    public static <T> ArrayList<T> arl(@N Collection<? extends T> items) {
        return items == null ? new ArrayList<>() : new ArrayList<>(items);
    }

    /**
     * Modifiable list of items of different subtypes, typed by the caller.
     */
    @SafeVarargs
    public static <T> List<T> arlm(T... items) {
        // Only the declared return type differs from arl; T is inferred from the call's target, so
        // mixed subtypes can fill a list of their supertype.
        return arl(items);
    }

    /**
     * Modifiable set of the given items, in their order.
     */
    @SafeVarargs
    public static <T> Set<T> set(T... items) {
        // Duplicates are dropped, keeping the first position: set("b", "a", "b") iterates b, a.
        return items == null ? new LinkedHashSet<>() : new LinkedHashSet<>(Arrays.asList(items));
    }

    /**
     * Modifiable set with the elements of the collection.
     */
    public static <T> Set<T> set(@N Collection<? extends T> items) {
        // A null source gives an empty HashSet; since it is empty, it differs from the linked set
        // only in the order of elements added later.
        return items == null ? new HashSet<>() : new LinkedHashSet<>(items);
    }

    /**
     * Map of alternating keys and values.
     */
    public static <K, V> Map<K, V> map(Object... keysAndValues) {
        // Key and value types are not checked: the casts in fill are unchecked, so a wrong type
        // shows up only when an entry is read.
        return fill(new HashMap<>(), keysAndValues);
    }

    /**
     * Map of alternating keys and values that keeps their order.
     */
    @SafeVarargs
    public static <T> Map<T, T> lmap(T... keysAndValues) {
        // The cast hands the array over as the varargs array itself rather than as one element.
        return fill(new LinkedHashMap<>(), (Object[]) keysAndValues);
    }

    private static <K, V, M extends Map<K, V>> M fill(M map, Object... keysAndValues) {
        // An odd count fails before anything is put: map("a", 1, "b") throws.
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("keys and values must come in pairs: " + Arrays.toString(keysAndValues));
        }
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // A repeated key keeps its last value: map("a", 1, "a", 2) gives {a=2}.
            map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Map from the values to their keys.
     */
    public static <K, V> Map<V, K> invert(Map<K, V> map) {
        Map<V, K> inverted = new HashMap<>();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            // When two keys share a value, the key visited last wins, so the inverted map can be
            // smaller than the source.
            inverted.put(entry.getValue(), entry.getKey());
        }
        return inverted;
    }

    public static boolean isNullOrEmpty(@N Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNullOrEmpty(@N Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNullOrEmpty(@N Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotNullAndNotEmpty(@N Collection<?> collection) {
        return !isNullOrEmpty(collection);
    }

    public static boolean isNotNullAndNotEmpty(@N Map<?, ?> map) {
        return !isNullOrEmpty(map);
    }

    public static boolean isNotNullAndNotEmpty(@N Object[] array) {
        return !isNullOrEmpty(array);
    }

    /**
     * True when both hold the same elements, whatever their order (two nulls are equal).
     */
    public static boolean equals(@N Collection<?> one, @N Collection<?> two) {
        if (one == null || two == null) {
            return one == two;
        }
        // Counts are compared only through the sizes: [a, a, b] and [a, b, b] are equal because
        // both have size 3 and the set {a, b}.
        return one.size() == two.size() && new HashSet<>(one).equals(new HashSet<>(two));
    }

    /**
     * List of the elements typed as a supertype.
     */
    public static <T> List<T> convertFrom(@N Collection<? extends T> items) {
        // Returns a new modifiable copy, so changing the result leaves the source untouched.
        return arl(items);
    }

    /**
     * The elements separated by ", " ("null" for a null collection).
     */
    public static String toString(@N Collection<?> items) {
        if (items == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        for (Object item : items) {
            // The separator is added only once the builder holds text, so an element that prints
            // as empty adds no separator before the next one.
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(item);
        }
        return builder.toString();
    }
}
