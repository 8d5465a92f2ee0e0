/*
 * Receives the data node of volume answers through convertValue; unknown fields are ignored, and
 * the snake_case names are mapped explicitly. num_snaps is an Integer, so an absent count stays
 * null.
 */
package com.company.product.lib.nimble.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * A volume as the REST API returns it.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class HpeNimbleApiVolumeDto {
    private String id;
    private String name;
    @JsonProperty("serial_number")
    private String serialNumber;
    @JsonProperty("num_snaps")
    private Integer snapShotCount;
    @JsonProperty("target_name")
    private String targetName;
}
