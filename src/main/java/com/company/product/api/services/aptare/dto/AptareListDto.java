package com.company.product.api.services.aptare.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A list handed to an outside data collector, with the number of its items.
 */
@AllArgsConstructor
@NoArgsConstructor
@Getter
public class AptareListDto<T> {
    private List<T> items;
    private int total;
}
