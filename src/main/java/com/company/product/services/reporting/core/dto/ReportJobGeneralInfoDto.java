/*
 * Holds summary data about a single job: numeric id, uuid, name, icon and icon position, plus a
 * free form property map. It is embedded in ReportStorageInfoDto, whose equality compares the uuid
 * and name read from here, and it is listed in ReportGroupInfoDto. Setters return this for
 * chaining.
 */
package com.company.product.services.reporting.core.dto;

import java.util.Map;

public class ReportJobGeneralInfoDto
{

    private long id;
    /**
     * ReportStorageInfoDto.equals reads this together with name. Changing either after an entry is
     * placed in a collection changes which entries it matches.
     */
    private String uuid;
    private String name;
    private Integer iconPos;
    private String icon;
    private Map<Object, Object> properties;

    public ReportJobGeneralInfoDto setId(long id)
    {
        this.id = id;
        return this;
    }

    public ReportJobGeneralInfoDto setUuid(String uuid)
    {
        this.uuid = uuid;
        return this;
    }

    public ReportJobGeneralInfoDto setName(String name)
    {
        this.name = name;
        return this;
    }

    public ReportJobGeneralInfoDto setIconPos(Integer iconPos)
    {
        this.iconPos = iconPos;
        return this;
    }

    public ReportJobGeneralInfoDto setIcon(String icon)
    {
        this.icon = icon;
        return this;
    }

    public ReportJobGeneralInfoDto setProperties(Map<Object, Object> properties)
    {
        this.properties = properties;
        return this;
    }

    public long getId()
    {
        return id;
    }

    public String getUuid()
    {
        return uuid;
    }

    public String getName()
    {
        return name;
    }

    public Integer getIconPos()
    {
        return iconPos;
    }

    public String getIcon()
    {
        return icon;
    }

    public Map<Object, Object> getProperties()
    {
        return properties;
    }
}
