package com.company.product.utils.string;

import com.company.product.services.i18n.RenderingUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class ToStringRecursiveStyle extends ToStringStyle {

  private static final ToStringRecursiveStyle instance = new ToStringRecursiveStyle();
  private Set<String> obfuscatedFields = Collections.emptySet();

  public ToStringRecursiveStyle() {
    super();
    setContentStart("[");
    setFieldSeparator(System.lineSeparator() + "  ");
    // With the separator at start, the first field also begins on a fresh indented line.
    setFieldSeparatorAtStart(true);
    setContentEnd(System.lineSeparator() + "]");
    setArrayContentDetail(true);
    setUseClassName(false);
    setUseIdentityHashCode(false);
  }

  public ToStringRecursiveStyle setObfuscatedFields(Set<String> obfuscatedFields) {
    this.obfuscatedFields = obfuscatedFields;
    return this;
  }

  @Override
  public void append(StringBuffer buffer, String fieldName, Object value, Boolean fullDetail) {
    // A null value appends nothing, not even the field name.
    if (value != null) {
      Object actualValue =
          value instanceof String && obfuscatedFields.contains(fieldName)
              ? RenderingUtils.obfuscate((String) value)
              : value;
      super.append(buffer, fieldName, actualValue, fullDetail);
    }
  }

  @Override
  public void appendDetail(StringBuffer buffer, String fieldName, Object value) {
    Object actualValue =
        value instanceof String && obfuscatedFields.contains(fieldName)
            ? RenderingUtils.obfuscate((String) value)
            : value;
    // Types outside the JDK, other than enums, are rendered field by field with this same style
    if (!(actualValue instanceof Enum) && !actualValue.getClass().getName().startsWith("java")) {
      // For example, a com.company class is expanded as a nested bracketed block, while
      // java.lang.Integer falls through to plain output.
      buffer.append(ReflectionToStringBuilder.toString(actualValue, this));
    } else {
      super.appendDetail(buffer, fieldName, actualValue);
    }
  }

  public void appendDetail(StringBuffer buffer, String fieldName, Collection value) {
    // The collection is turned into an array, so its elements print through the array detail path
    // enabled in the constructor.
    this.appendDetail(buffer, fieldName, value.toArray());
  }

  public static ToStringStyle getInstance() {
    return instance;
  }
}
