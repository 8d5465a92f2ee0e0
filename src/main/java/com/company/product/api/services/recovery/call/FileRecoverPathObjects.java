/*
 * A plain pair of strings with chained setters. The request classes carry lists of it beside their
 * plain path lists.
 */
package com.company.product.api.services.recovery.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A selected item as the user saw it: its session path and its display name.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class FileRecoverPathObjects {
    private String path;
    private String name;
}
