package com.company.product.services.core.facade;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;

import org.springframework.stereotype.Service;

/**
 * Conversions between the program's model and the remoting DTOs that several facades share.
 */
@Service
public class DtoHelperService {

    /**
     * The constant of the target enum with the same name as the given enum constant or text, or
     * the one at the given ordinal for a number. Null gives null.
     */
    public static <E extends Enum<E>> E convertTo(Class<E> target, @N Object value) {
        if (value == null) {
            return null;
        } else if (target.isInstance(value)) {
            return target.cast(value);
        } else if (value instanceof Enum) {
            return Enum.valueOf(target, ((Enum<?>) value).name());
        } else if (value instanceof String) {
            return Enum.valueOf(target, (String) value);
        } else if (value instanceof Number) {
            return target.getEnumConstants()[((Number) value).intValue()];
        }
        throw new FeatureNotSupportedException("can't convert " + value.getClass().getName() + " to " + target.getName());
    }
}
