/*
 * The NAS the product runs on: one boolean per vendor family, plus model and version strings.
 * Nothing here keeps the flags exclusive, so several can be true at once. The flag austor goes
 * with asustorModel and asustorVersion, and Lombok names its accessors isAustor and setAustor;
 * freeNas has a version but no model.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The NAS device this product runs on, if any.
 */
@Getter
@Setter
@Accessors(chain = true)
public class NasInfo {
    private String asustorModel;
    private String asustorVersion;
    private boolean austor;
    private boolean freeNas;
    private String freeNasVersion;
    private boolean netgear;
    private String netgearModel;
    private String netgearVersion;
    private boolean qnap;
    private String qnapModel;
    private String qnapVersion;
    private boolean synology;
    private String synologyModel;
    private String synologyVersion;
    private boolean westernDigital;
    private String westernDigitalModel;
    private String westernDigitalVersion;
}
