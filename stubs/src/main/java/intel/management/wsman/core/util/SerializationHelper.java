/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.util;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.WmiObject;
import intel.management.wsman.core.system.WsmanConnection;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Fills a model object from a WMI instance: each property goes to the field of the same name (case ignored).
 */
public class SerializationHelper {

    public static <T> T deserialize(Class<T> type, Object source, DeserializeContext context) throws HypervException {
        try {
            T result = type.getDeclaredConstructor().newInstance();
            Element instance = (Element) source;
            Map<String, List<String>> properties = WsmanConnection.properties(instance);
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) {
                        continue;
                    }
                    List<String> values = find(properties, field.getName());
                    if (values != null) {
                        field.setAccessible(true);
                        field.set(result, convert(field.getType(), values));
                    }
                }
            }
            if (result instanceof WmiObject) {
                ((WmiObject) result).attach(context, instance.getLocalName());
            }
            return result;
        } catch (Exception e) {
            throw new HypervException(e);
        }
    }

    private static List<String> find(Map<String, List<String>> properties, String name) {
        for (Map.Entry<String, List<String>> e : properties.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    private static Object convert(Class<?> type, List<String> values) {
        if (type.isArray()) {
            if (values.isEmpty()) {
                return null;
            }
            Object array = java.lang.reflect.Array.newInstance(type.getComponentType(), values.size());
            for (int i = 0; i < values.size(); i++) {
                java.lang.reflect.Array.set(array, i, convert(type.getComponentType(), values.subList(i, i + 1)));
            }
            return array;
        }
        String value = values.isEmpty() ? null : values.get(0);
        if (value == null) {
            return type.isPrimitive() ? (type == boolean.class ? (Object) false : (Object) 0) : null;
        }
        if (type == String.class) {
            return value;
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value.trim());
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(value.trim());
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value.trim());
        } else if (type == BigInteger.class) {
            return new BigInteger(value.trim());
        } else if (type == byte.class || type == Byte.class) {
            return (byte) Integer.parseInt(value.trim());
        }
        return null;
    }

    /**
     * The object as an embedded CIM-XML instance, the form that management service methods take.
     */
    public static String serialize(Object object, String className) {
        StringBuilder sb = new StringBuilder("<INSTANCE CLASSNAME=\"").append(className).append("\">");
        for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(object);
                    if (value == null) {
                        continue;
                    }
                    if (value.getClass().isArray()) {
                        sb.append("<PROPERTY.ARRAY NAME=\"").append(field.getName()).append("\"><VALUE.ARRAY>");
                        for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                            sb.append("<VALUE>").append(WsmanConnection.escape(String.valueOf(java.lang.reflect.Array.get(value, i)))).append("</VALUE>");
                        }
                        sb.append("</VALUE.ARRAY></PROPERTY.ARRAY>");
                    } else {
                        sb.append("<PROPERTY NAME=\"").append(field.getName()).append("\"><VALUE>").append(WsmanConnection.escape(String.valueOf(value))).append("</VALUE></PROPERTY>");
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return sb.append("</INSTANCE>").toString();
    }
}
