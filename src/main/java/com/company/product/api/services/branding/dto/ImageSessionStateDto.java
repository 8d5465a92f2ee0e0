/*
 * Snapshot of an image upload session, built through chained setters.
 */
package com.company.product.api.services.branding.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * State of an image processing session: the five image slots and the last error.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ImageSessionStateDto {

    public enum SESSION_STATE {
        INITIAL, PROCESSING_IMAGE
    }

    /**
     * Arrays are stored as given, and Lombok getters return the same array, not a copy, so
     * changing an element changes this object.
     */
    private String[] imagePath;
    private ImageAttributeDto[] imageAttributeDto;
    private DateTime updated;
    private String lastError;
    private SESSION_STATE state;
}
