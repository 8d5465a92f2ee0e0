package com.company.product.services.flr.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.flr.FlrConstants;

import java.util.List;

/**
 * Class contains objectId and recovery session open request parameters.
 *
 */
public class OpenRequest extends AbstractRequest {

    /**
     * Hypervisor type enum.
     */
    private CommonConstants.HvType hvType;

    /**
     * User session UUID.
     */
    private String userSessionId;

    /**
     * Type of object which wants to be recovered.
     */
    private ResourceConstants.TYPE type;

    /**
     * Id of the object which wants to be recovered.
     */
    private Long id;

    /**
     * SP Id from which recovery operation is required.
     */
    private Long spId;

    /**
     * If true, then olr will be performed.
     */
    private Boolean olrSupport;

    /**
     * Additional flag to turn on\off app support
     */
    private Boolean appScan;

    /**
     * Application type.
     */
    private FlrConstants.APP_TYPE applicationType;
    /**
     * In case of proxy transporter, uuid of actor that must be used
     */
    private String proxyTransporterVid;

    /**
     * Used for forward recovery scenario to define original recovery activity
     */
    private Long originalRecoveryActivityId;

    /**
     * Specific drive uuids
     */
    private List<String> originalDriveUuids;

    /**
     * Getters return the stored values as they are. Fields never set stay null, including the
     * Boolean flags, so callers must treat null apart from false.
     */
    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    /**
     * Each setter returns this so a request can be built in one chained expression, e.g. new
     * OpenRequest().setType(t).setId(5L).setSpId(2L).
     */
    public OpenRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public String getUserSessionId() {
        return userSessionId;
    }

    public OpenRequest setUserSessionId(String userSessionId) {
        this.userSessionId = userSessionId;
        return this;
    }

    public ResourceConstants.TYPE getType() {
        return type;
    }

    public OpenRequest setType(ResourceConstants.TYPE type) {
        this.type = type;
        return this;
    }

    public Long getId() {
        return id;
    }

    public OpenRequest setId(Long id) {
        this.id = id;
        return this;
    }

    public Long getSpId() {
        return spId;
    }

    public OpenRequest setSpId(Long spId) {
        this.spId = spId;
        return this;
    }

    public Boolean getOlrSupport() {
        return olrSupport;
    }

    /**
     * Null here means the flag was never set; unboxing it in a condition would throw a
     * NullPointerException.
     */
    public OpenRequest setOlrSupport(Boolean olrSupport) {
        this.olrSupport = olrSupport;
        return this;
    }

    public Boolean getAppScan() {
        return appScan;
    }

    public OpenRequest setAppScan(Boolean appScan) {
        this.appScan = appScan;
        return this;
    }

    public FlrConstants.APP_TYPE getApplicationType() {
        return applicationType;
    }

    public OpenRequest setApplicationType(FlrConstants.APP_TYPE applicationType) {
        this.applicationType = applicationType;
        return this;
    }

    public String getProxyTransporterVid() {
        return proxyTransporterVid;
    }

    public OpenRequest setProxyTransporterVid(String proxyTransporterVid) {
        this.proxyTransporterVid = proxyTransporterVid;
        return this;
    }

    public Long getOriginalRecoveryActivityId() {
        return originalRecoveryActivityId;
    }

    public OpenRequest setOriginalRecoveryActivityId(Long originalRecoveryActivityId) {
        this.originalRecoveryActivityId = originalRecoveryActivityId;
        return this;
    }

    public List<String> getOriginalDriveUuids() {
        return originalDriveUuids;
    }

    /**
     * The list is kept by reference, not copied, so later changes to the caller's list show up in
     * this request and through getOriginalDriveUuids.
     */
    public OpenRequest setOriginalDriveUuids(List<String> originalDriveUuids) {
        this.originalDriveUuids = originalDriveUuids;
        return this;
    }

    @Override
    public String toString() {
        // userSessionId and originalDriveUuids are left out of this text; every other field is
        // printed, with an unset one shown as "null".
        return "OpenRequest{" +
                "hvType=" + hvType +
                ", type=" + type +
                ", id=" + id +
                ", spId=" + spId +
                ", olrSupport=" + olrSupport +
                ", appScan=" + appScan +
                ", applicationType=" + applicationType +
                ", proxyTransporterVid=" + proxyTransporterVid +
                ", originalRecoveryActivityId=" + originalRecoveryActivityId +
                '}';
    }
}
