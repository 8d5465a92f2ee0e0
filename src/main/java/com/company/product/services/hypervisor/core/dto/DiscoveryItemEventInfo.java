/*
 * Holds the three strings that the discovery item update events display. The title is passed to
 * their setL7Title call, and the name and item type are passed to setL7Description. Setters return
 * this for chaining.
 */
package com.company.product.services.hypervisor.core.dto;

public class DiscoveryItemEventInfo {
    private String name;
    private String itemType;
    private String title;

    public String getName() {
        return name;
    }

    public String getItemType() {
        return itemType;
    }

    public String getTitle() {
        return title;
    }

    public DiscoveryItemEventInfo setName(String name) {
        this.name = name;
        return this;
    }

    public DiscoveryItemEventInfo setItemType(String itemType) {
        this.itemType = itemType;
        return this;
    }

    public DiscoveryItemEventInfo setTitle(String title) {
        this.title = title;
        return this;
    }
}
