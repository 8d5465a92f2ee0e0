/*
 * Holds the data shown for one item of a report: identifiers, an icon and its position, a
 * screenshot reference, a free-form property map, a state from the nested STATE enum and the time
 * of the last save point. The constructor sets every field at once, and each setter replaces one
 * field afterward. Getters hand back the stored references unchanged.
 */
package com.company.product.services.reporting.core.dto;

import java.util.Map;

import org.joda.time.DateTime;

public class ReportVmInfoDto {

    private String id;
    private String name;
    private String icon;
    private int iconPos;
    private String screenshotName;
    private String screenshotPath;
    private String screenshotId;
    private Map<String, Object> properties;
    private STATE lrState;
    private DateTime lastSavePoint;


    /**
     * Parameter order differs from field order: screenshotPath comes before screenshotName. Both
     * are Strings, so passing them the other way round still compiles but stores each value in the
     * wrong field.
     */
    public ReportVmInfoDto(String id, String name, String icon, int iconPos, Map<String, Object> properties, String screenshotPath, String screenshotName, String screenshotId, DateTime lastSavePoint, STATE lrState) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.iconPos = iconPos;
        this.properties = properties;
        this.screenshotName = screenshotName;
        this.screenshotPath = screenshotPath;
        this.screenshotId = screenshotId;
        this.lastSavePoint = lastSavePoint;
        this.lrState = lrState;
    }

    /**
     * Every setter returns this so calls can be chained, for example new
     * ReportVmInfoDto(...).setName(n).setIconPos(2).
     */
    public ReportVmInfoDto setId(String id) {
        this.id = id;
        return this;
    }

    public ReportVmInfoDto setName(String name) {
        this.name = name;
        return this;
    }

    public ReportVmInfoDto setIcon(String icon) {
        this.icon = icon;
        return this;
    }

    public ReportVmInfoDto setIconPos(int iconPos) {
        this.iconPos = iconPos;
        return this;
    }

    public ReportVmInfoDto setScreenshotName(String screenshotName) {
        this.screenshotName = screenshotName;
        return this;
    }

    public ReportVmInfoDto setScreenshotPath(String screenshotPath) {
        this.screenshotPath = screenshotPath;
        return this;
    }

    public ReportVmInfoDto setScreenshotId(String screenshotId) {
        this.screenshotId = screenshotId;
        return this;
    }

    public ReportVmInfoDto setProperties(Map<String, Object> properties) {
        this.properties = properties;
        return this;
    }

    public ReportVmInfoDto setLrState(STATE lrState) {
        this.lrState = lrState;
        return this;
    }

    public ReportVmInfoDto setLastSavePoint(DateTime lastSavePoint) {
        this.lastSavePoint = lastSavePoint;
        return this;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public int getIconPos() {
        return iconPos;
    }

    public String getScreenshotName() {
        return screenshotName;
    }

    public String getScreenshotPath() {
        return screenshotPath;
    }

    public String getScreenshotId() {
        return screenshotId;
    }

    /**
     * Returns the same map that was passed in, not a copy, so changes a caller makes to it show up
     * in this object and in any other holder of that map.
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    public STATE getLrState() {
        return lrState;
    }

    public DateTime getLastSavePoint() {
        return lastSavePoint;
    }

    /**
     * This is a separate type from ReportVmsInfoDto.STATE even though the constants match.
     * Converting between them needs an explicit step such as valueOf(other.name()).
     */
    public enum STATE {
        SCHEDULED,
        DEMAND,
        WAITING,
        RUNNING,
        STOPPED,
        FAILED,
        SUCCEEDED,
        SKIPPED
    }
}
