/*
 * Enum of the two filterable TapeDevice fields, ID and NAME, each with a null subField. castValue
 * uses reflection to find the declared type of the filtered field, or of a nested subField, and
 * converts the raw string into that type.
 */
package com.company.product.services.tape.device.core.model;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.ParameterizedType;
import java.util.List;

public enum TapeDeviceFilter implements BasicFilter
{
    ID("id",null),
    NAME("name",null);

    private String field, subField;

    TapeDeviceFilter(String field,String subField)
    {
        this.field=field;
        this.subField=subField;
    }

    public String getSubField()
    {
        return this.subField;
    }

    public String getField()
    {
        return field;
    }

    // Converts the raw filter value to the declared type of the filtered field
    public Object castValue(String o) throws NoSuchFieldException
    {
        // getDeclaredField only sees fields declared on that exact class, not inherited ones, so a
        // missing field or subField surfaces as NoSuchFieldException to the caller.
        Class c;
        // With a subField, the type is looked up one level deeper, on the field's own type or, for
        // a List field, on the list's element type from its generic signature.
        if(this.subField!=null)
        {
            Class alienClazz=TapeDevice.class.getDeclaredField(this.field).getType();
            if(List.class.isAssignableFrom(alienClazz))
            {
                ParameterizedType stringListType = (ParameterizedType) BackupRepository.class.getDeclaredField(this.field).getGenericType();
                c= (Class) stringListType.getActualTypeArguments()[0];
                c=(Class)c.getDeclaredField(this.subField).getType();
            }
            else
            {
                c = alienClazz.getDeclaredField(this.subField).getType();
            }
        }
        else
        {
            c=(Class)TapeDevice.class.getDeclaredField(this.field).getType();

        }
        // Checks run in order and the first match wins: an enum type gets Enum.valueOf, Long "42"
        // gives Long 42, int or Integer "7" gives 7, and booleans give true only for "true"
        // ignoring case. Any other type, such as String, returns the input unchanged; Enum.valueOf
        // and the number parsers throw on text they cannot convert.
        if (Enum.class.isAssignableFrom(c))
            return Enum.valueOf(c,o);
        if (c.equals(Long.class))
            return Long.valueOf(o);
        if (c.equals(int.class)|| c.equals(Integer.class))
            return Integer.valueOf(o);
        if (c.equals(boolean.class)|| c.equals(Boolean.class))
            return Boolean.valueOf(o);
        return o;
    }
}
