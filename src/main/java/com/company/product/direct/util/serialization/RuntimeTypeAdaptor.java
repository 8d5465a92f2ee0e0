/*
 * Supplies the base type, attribute name and name-to-class lookup that the factory in
 * ExtDirectUtils needs to read polymorphic JSON.
 */
package com.company.product.direct.util.serialization;

/**
 * Picks the concrete class of a polymorphic value while JSON is read: values declared as the base
 * type are created as the class named by their type attribute.
 */
public interface RuntimeTypeAdaptor {

    Class getBaseType();

    /**
     * Name of the JSON attribute holding the type name.
     */
    String getTypeAttribute();

    Class getConcreteType(String type);
}
