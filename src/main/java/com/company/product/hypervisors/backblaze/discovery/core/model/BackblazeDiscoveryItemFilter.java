/*
 * Lists the discovery item properties that can be filtered on, each naming a field of
 * BackblazeDiscoveryItem and optionally a field within that field's type. castValue uses
 * reflection to find the Java type of the target field and converts a filter string to that type.
 */
package com.company.product.hypervisors.backblaze.discovery.core.model;

import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.ParameterizedType;
import java.util.List;

public enum BackblazeDiscoveryItemFilter implements BasicFilter {
  NAME("name", null),
  TYPE("type", null),
  /**
   * Points to stateInfo and then to its status field, whose type is the STATUS enum, so
   * castValue("UPDATING") returns STATUS.UPDATING.
   */
  STATE("stateInfo", "status");
  
  private String field;
  private String subField;
  
  BackblazeDiscoveryItemFilter(String field, String subField) {
    this.field = field;
    this.subField = subField;
  }
  
  public String getField() {
    return field;
  }
  
  public String getSubField() {
    return subField;
  }
  
  /**
   * For a List field, the element type is taken from the first generic type argument before the
   * sub-field is looked up. Enums are converted with Enum.valueOf, which throws
   * IllegalArgumentException for an unknown name, and Long and Integer conversion throws
   * NumberFormatException for non-numeric text; any other type, such as NAME's String, returns the
   * input unchanged.
   */
  public Object castValue(String o) throws NoSuchFieldException {
    Class c;
    if (subField != null) {
      Class alienClazz = BackblazeDiscoveryItem.class.getDeclaredField(field).getType();
      if (List.class.isAssignableFrom(alienClazz)) {
        ParameterizedType stringListType = (ParameterizedType) BackblazeDiscoveryItem.class.getDeclaredField(field).getGenericType();
        c = (Class) stringListType.getActualTypeArguments()[0];
        c = c.getDeclaredField(subField).getType();
      } else {
        c = alienClazz.getDeclaredField(subField).getType();
      }
    } else {
      c = BackblazeDiscoveryItem.class.getDeclaredField(field).getType();
    }
    if (Enum.class.isAssignableFrom(c)) {
      return Enum.valueOf(c, o);
    } else if (c.equals(Long.class)) {
      return Long.valueOf(o);
    } else if (c.equals(int.class) || c.equals(Integer.class)) {
      return Integer.valueOf(o);
    } else if (c.equals(boolean.class) || c.equals(Boolean.class)) {
      return Boolean.valueOf(o);
    } else {
      return o;
    }
  }
}
