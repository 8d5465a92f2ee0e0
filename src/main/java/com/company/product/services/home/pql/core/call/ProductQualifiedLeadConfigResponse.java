/*
 * Groups a format version with the header and button definitions of one configuration. A new
 * instance starts with formatVersion -1 and empty, mutable lists, and the getters return those
 * same lists, so items added by a caller become part of this object.
 */
package com.company.product.services.home.pql.core.call;

import java.util.ArrayList;
import java.util.List;

public class ProductQualifiedLeadConfigResponse {

    private Integer formatVersion;

    private List<ProductQualifiedLeadHeaderResponse> headers;
    private List<ProductQualifiedLeadButtonResponse> buttons;

    public ProductQualifiedLeadConfigResponse() {
        formatVersion = -1;
        headers = new ArrayList<>();
        buttons = new ArrayList<>();
    }

    public Integer getFormatVersion() {
        return formatVersion;
    }

    public List<ProductQualifiedLeadHeaderResponse> getHeaders() {
        return headers;
    }

    public List<ProductQualifiedLeadButtonResponse> getButtons() {
        return buttons;
    }

    @Override
    public String toString() {
        return "ProductQualifiedLeadConfigResponse{" + "\nformatVersion=" + getFormatVersion() + ",\nheaders="
                + getHeaders() + ",\nbuttons=" + getButtons() + "} ";
    }

}
