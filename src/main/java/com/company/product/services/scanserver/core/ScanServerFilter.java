/*
 * Maps the filter keys id, name, host and platform to fields of ScanServer, and turns a filter
 * value given as a string into the Java type of that field, found by reflection. Each constant
 * holds a field name and an optional subfield; all four pass a null subfield, so castValue reads
 * the type straight from ScanServer. Enum, Long, int or Integer, and boolean or Boolean fields are
 * converted, and any other type gets the string back unchanged.
 */
package com.company.product.services.scanserver.core;

import com.company.product.services.core.dao.BasicFilter;
import com.company.product.services.scanserver.core.model.ScanServer;

import java.lang.reflect.ParameterizedType;
import java.util.List;

/**
 * Scan Server filter
 */
public enum ScanServerFilter implements BasicFilter {
  ID( "id", null ),
  NAME( "name", null ),
  HOST( "host", null ),
  PLATFORM( "platform", null );
  
  private String field;
  private String subField;
  
  private ScanServerFilter( String field, String subField ) {
    this.field = field;
    this.subField = subField;
  }
  
  @Override
  public String getSubField() {
    return subField;
  }
  
  @Override
  public String getField() {
    return field;
  }
  
  @Override
  public Object castValue( String value ) throws NoSuchFieldException {
    Class<?> fieldType;
    // With a subfield, the type comes from the subfield of the field's class, or of the first
    // generic type argument for a List field. A missing field or subfield throws
    // NoSuchFieldException.
    if( subField != null ) {
      Class<?> alienClazz = ScanServer.class.getDeclaredField( field ).getType();
      if( List.class.isAssignableFrom( alienClazz ) ) {
        ParameterizedType stringListType = (ParameterizedType) ScanServer.class.getDeclaredField( field ).getGenericType();
        fieldType = (Class<?>) stringListType.getActualTypeArguments()[0];
        fieldType = fieldType.getDeclaredField( subField ).getType();
      } else fieldType = alienClazz.getDeclaredField( subField ).getType();
    } else fieldType = ScanServer.class.getDeclaredField( field ).getType();
    // Enum.valueOf needs the exact constant name and throws IllegalArgumentException otherwise.
    // Long.valueOf and Integer.valueOf throw NumberFormatException on text that is not a number.
    // Boolean.valueOf gives false for anything but "true", ignoring case.
    if( Enum.class.isAssignableFrom( fieldType ) ) return Enum.valueOf( (Class<Enum>) fieldType, value );
    else if( fieldType.equals( Long.class ) ) return Long.valueOf( value );
    else if( fieldType.equals( int.class ) || fieldType.equals( Integer.class ) ) return Integer.valueOf( value );
    else if( fieldType.equals( boolean.class ) || fieldType.equals( Boolean.class ) ) return Boolean.valueOf( value );
    return value;
  }
  
}
