/*
 * Carries one search hit as a mutable bean whose fields line up with the id, name, category,
 * hvType, uuid, type and subType columns that the mining query builders select. Every setter
 * returns the same instance, so a row can be filled in one chained expression.
 */
package com.company.product.services.globalsearch.mining.dto;

public class GlobalDataItemDto {
    /**
     * Primitive, so an id that was never set reads as 0 rather than null.
     */
    private long id;
    private String name;
    private String category;
    private String hvType;
    private String uuid;
    private String type;
    private String subType;
    /**
     * Typed as Object so any extra per-item payload can be attached; nothing here fixes its shape
     * or type.
     */
    private Object specificInfo;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getHvType() {
        return hvType;
    }

    public String getUuid() {
        return uuid;
    }

    public String getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }

    public Object getSpecificInfo() {
        return specificInfo;
    }

    public GlobalDataItemDto setId(long id) {
        this.id = id;
        return this;
    }

    public GlobalDataItemDto setName(String name) {
        this.name = name;
        return this;
    }

    public GlobalDataItemDto setCategory(String category) {
        this.category = category;
        return this;
    }

    public GlobalDataItemDto setHvType(String hvType) {
        this.hvType = hvType;
        return this;
    }

    public GlobalDataItemDto setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public GlobalDataItemDto setType(String type) {
        this.type = type;
        return this;
    }

    public GlobalDataItemDto setSubType(String subType) {
        this.subType = subType;
        return this;
    }

    public GlobalDataItemDto setSpecificInfo(Object specificInfo) {
        this.specificInfo = specificInfo;
        return this;
    }
}
