/*
 * Chainable command for making an export bundle: target picks NONE, EMAIL or FILE, and toEmail and
 * the client's UTC offset travel with it.
 */
package com.company.product.api.services.maintenance.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks for an export bundle: run in the background or not, online or not, and where the bundle goes.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateExportBundleCommand {
    public enum TARGET {
        NONE, EMAIL, FILE
    }

    private boolean async;
    private boolean online;
    private TARGET target;
    private String toEmail;
    private Integer clientTimeOffsetToUtc;
}
