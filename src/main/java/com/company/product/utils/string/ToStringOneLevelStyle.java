/*
 * A Commons Lang ToStringStyle that drops the class name and identity hash, shows array contents
 * and skips null fields. One shared instance serves all callers.
 */
package com.company.product.utils.string;

import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Renders an object's own fields on one line, each value by its own toString (no recursion into
 * nested objects), leaving null fields out.
 */
public class ToStringOneLevelStyle extends ToStringStyle {

  private static final ToStringOneLevelStyle instance = new ToStringOneLevelStyle();

  public ToStringOneLevelStyle() {
    super();
    setUseClassName(false);
    setUseIdentityHashCode(false);
    setArrayContentDetail(true);
  }

  @Override
  public void append(StringBuffer buffer, String fieldName, Object value, Boolean fullDetail) {
    // The field name is skipped along with the value. Fields name="x" and note=null render as
    // "[name=x]" with the default brackets and separators.
    if (value != null) {
      super.append(buffer, fieldName, value, fullDetail);
    }
  }

  public static ToStringStyle getInstance() {
    return instance;
  }
}
