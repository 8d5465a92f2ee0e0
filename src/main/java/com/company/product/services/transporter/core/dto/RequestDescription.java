/*
 * Describes a load request by its title and identifier, with an optional vid that is set after
 * construction through a chaining setter.
 */
package com.company.product.services.transporter.core.dto;

public class RequestDescription {
    private String title;
    private Long identifier;
    private String vid;

    public RequestDescription(String title, Long identifier) {
        this.title = title;
        this.identifier = identifier;
    }

    public String getTitle() {
        return title;
    }

    public Long getIdentifier() {
        return identifier;
    }

    public String getVid() {
        return vid;
    }

    /**
     * Returns this so the setter can follow the constructor in a single expression.
     */
    public RequestDescription setVid(String vid) {
        this.vid = vid;
        return this;
    }

    @Override
    public String toString() {
        // Prints only title and identifier; vid is not included.
        return "RequestDescription{" +
                "title='" + title + '\'' +
                ", identifier=" + identifier +
                '}';
    }
}
