/*
 * Wraps a list of database names. The one-argument constructor stores the list it is given, and
 * the empty constructor leaves it null.
 */
package com.company.product.api.services.recovery.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ListDatabasesDto {
    private List<String> databases;

    public ListDatabasesDto() {
    }

    public ListDatabasesDto(List<String> databases) {
        this.databases = databases;
    }
}
