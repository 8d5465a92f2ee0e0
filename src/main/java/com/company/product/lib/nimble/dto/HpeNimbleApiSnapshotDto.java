/*
 * Receives the data node of snapshot answers through convertValue; unknown fields are ignored, and
 * vol_id fills volumeId.
 */
package com.company.product.lib.nimble.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * A snapshot as the REST API returns it.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class HpeNimbleApiSnapshotDto {
    private String id;
    private String name;
    @JsonProperty("vol_id")
    private String volumeId;
}
