/*
 * Holds one final list of modification items; Lombok generates the constructor, getter, equals,
 * hashCode and toString.
 */
package com.company.product.services.ict.call;

import com.company.product.services.ict.model.IctModificationItem;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.List;

@Data
@AllArgsConstructor
public class CheckIctChangesResponse {

    private final List<IctModificationItem> modifications;
}
