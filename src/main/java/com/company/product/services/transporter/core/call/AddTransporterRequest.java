/*
 * Mutable parameter object that gathers everything needed to add a transporter host: identity,
 * address and ports, load factors, a key and a password, a certificate decision, a pool, proxy and
 * VM references, capability flags and a type. Every setter stores its argument unchanged and
 * returns this, so a caller can build the request in one chained expression, and every getter
 * hands back the stored value. No setter validates or copies anything, so nulls, out-of-range
 * ports or a range start above its end pass through exactly as given. Any checking falls to
 * whoever consumes the request.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporterPool.core.model.TransporterPool;

import org.joda.time.DateTime;

/**
 * The suppression covers the whole class, so setters or getters with no caller raise no inspection
 * warning.
 */
@SuppressWarnings( { "UnusedDeclaration" })
public class AddTransporterRequest {

    // Stays null until setCertificate is called, so a consumer can tell that no decision was made
    // from an explicit ACCEPTED or REJECTED.
    private CERTIFICATE_STATUS certificate;
    // Boxed, so it stays null unless setId is called, whereas a primitive long would silently
    // default to 0.
    private Long               id;
    private TransporterHost.LOGGING_LEVEL loggingLevel;
    // A Joda-Time instant, null unless set; nothing here compares it with the current time.
    private DateTime           disableDebugLoggingDate;
    private String             name;
    private String             description;
    // Three-state flag: null when never set, otherwise true or false, like the other Boolean
    // fields below.
    private Boolean            local;
    private String             host;
    private Integer            port;
    // The start and end are stored independently; nothing checks that both are set, or that a
    // start of 5000 is not paired with an end of 4000.
    private Integer            dataPortRangeStart;
    private Integer            dataPortRangeEnd;
    private Integer            loadFactor;
    private Integer            additionalLoadFactor;
    // A plain String, held and returned exactly as passed, as is masterPassword below.
    private String preSharedKey;
    private String masterPassword;
    private String             uuid;
    private Boolean            preventModification;
    private Boolean            monitorAddressChanges;
    private Boolean            firewalled;
    private String             fingerprint;
    private TransporterPool    transporterPool;
    // Unlike its neighbours this field has no private modifier, so other classes in the same
    // package can read it directly. As a primitive it reads false until setProxyTransporter(true)
    // is called.
    boolean isProxyTransporter;
    // Primitive, so it is false by default rather than null.
    private boolean            changeCertificate;
    private String             vmVid;
    private String             credentialVid;
    // Independent of the isProxyTransporter flag: different setters fill the two, and nothing here
    // keeps them consistent.
    private TransporterHost    proxyTransporterHost;
    // Boxed capability flags, null until set, so "not specified" stays distinct from false.
    private Boolean allowVmwarevSphereCapability;
    private Boolean allowRepositoryManagementCapability;
    private TransporterHost.TYPE type;


    // Only two constants exist; the undecided case is carried by leaving the certificate field
    // null, not by a third value.
    @SuppressWarnings( { "UnusedDeclaration" } )
    public static enum CERTIFICATE_STATUS {
        REJECTED,
        ACCEPTED
    }

    // Leaves every reference field null and both primitive flags false; the chained setters fill
    // in the rest.
    public AddTransporterRequest() {
    }

    // Like every setter below, this assigns the field and returns this for chaining; calling it
    // again overwrites the previous value.
    public AddTransporterRequest setCertificate(
        CERTIFICATE_STATUS certificate
    ) {
        this.certificate = certificate;

        return this;
    }

    public AddTransporterRequest setId(
        final Long id
    ) {
        this.id = id;

        return this;
    }

    public AddTransporterRequest setLoggingLevel(TransporterHost.LOGGING_LEVEL loggingLevel) {
        this.loggingLevel = loggingLevel;

        return this;
    }

    public AddTransporterRequest setDisableDebugLoggingDate(
        final DateTime disableDebugLoggingDate
    ) {
        this.disableDebugLoggingDate = disableDebugLoggingDate;

        return this;
    }

    public AddTransporterRequest setName(String name) {
        this.name = name;

        return this;
    }

    public AddTransporterRequest setDescription(String description) {
        this.description = description;

        return this;
    }

    public AddTransporterRequest setLocal(
        final Boolean local
    ) {
        this.local = local;

        return this;
    }

    public AddTransporterRequest setHost(
        String host
    ) {
        this.host = host;

        return this;
    }

    // There is no range check: a value such as 70000, or null, is stored as given.
    public AddTransporterRequest setPort(
        final Integer port
    ) {
        this.port = port;

        return this;
    }

    public AddTransporterRequest setDataPortRangeStart(
        final Integer dataPortRangeStart
    ) {
        this.dataPortRangeStart = dataPortRangeStart;

        return this;
    }

    public AddTransporterRequest setDataPortRangeEnd(
        final Integer dataPortRangeEnd
    ) {
        this.dataPortRangeEnd = dataPortRangeEnd;

        return this;
    }

    // Accepts any Integer, including null or a negative value; the same holds for
    // setAdditionalLoadFactor.
    public AddTransporterRequest setLoadFactor(
        Integer loadFactor
    ) {
        this.loadFactor = loadFactor;

        return this;
    }

    public AddTransporterRequest setAdditionalLoadFactor(
        final Integer additionalLoadFactor
    ) {
        this.additionalLoadFactor = additionalLoadFactor;

        return this;
    }

    public AddTransporterRequest setPreSharedKey(final String preSharedKey) {
        this.preSharedKey = preSharedKey;

        return this;
    }

    public AddTransporterRequest setMasterPassword(
        String masterPassword
    ){
        this.masterPassword = masterPassword;

        return this;
    }

    public AddTransporterRequest setUuid(
        String uuid
    ) {
        this.uuid = uuid;

        return this;
    }

    public AddTransporterRequest setPreventModification(final Boolean preventModification) {
        this.preventModification = preventModification;

        return this;
    }

    public AddTransporterRequest setMonitorAddressChanges(
        final Boolean monitorAddressChanges
    ) {
        this.monitorAddressChanges = monitorAddressChanges;

        return this;
    }

    public AddTransporterRequest setFirewalled(
        final Boolean firewalled
    ) {
        this.firewalled = firewalled;

        return this;
    }

    public AddTransporterRequest setFingerprint(
        String fingerprint
    ) {
        this.fingerprint = fingerprint;

        return this;
    }

    public AddTransporterRequest setTransporterPool(
        final TransporterPool transporterPool
    ) {
        this.transporterPool = transporterPool;

        return this;
    }

    // The setter name drops the "is" prefix used by the field and by the matching getter
    // isProxyTransporter().
    public AddTransporterRequest setProxyTransporter(
        final boolean isProxyTransporter
    ) {
        this.isProxyTransporter = isProxyTransporter;

        return this;
    }

    public AddTransporterRequest setChangeCertificate(
        final boolean changeCertificate
    ) {
        this.changeCertificate = changeCertificate;

        return this;
    }

    public AddTransporterRequest setVmVid(
        final String vmVid
    ) {
        this.vmVid = vmVid;

        return this;
    }

    public AddTransporterRequest setCredentialVid(
        final String credentialVid
    ) {
        this.credentialVid = credentialVid;

        return this;
    }

    public AddTransporterRequest setProxyTransporterHost(TransporterHost proxyTransporterHost) {
        this.proxyTransporterHost = proxyTransporterHost;

        return this;
    }

    public AddTransporterRequest setAllowVmwarevSphereCapability(final Boolean allowVmwarevSphereCapability) {
        this.allowVmwarevSphereCapability = allowVmwarevSphereCapability;

        return this;
    }

    public AddTransporterRequest setAllowRepositoryManagementCapability(final Boolean allowRepositoryManagementCapability) {
        this.allowRepositoryManagementCapability = allowRepositoryManagementCapability;

        return this;
    }

    public AddTransporterRequest setType(
        TransporterHost.TYPE type
    ) {
        this.type = type;

        return this;
    }

    // Each getter returns the stored reference as is, so it yields null when the matching setter
    // was never called.
    public CERTIFICATE_STATUS getCertificate() {
        return certificate;
    }

    public Long getId() {
        return id;
    }

    public TransporterHost.LOGGING_LEVEL getLoggingLevel() {
        return loggingLevel;
    }

    public DateTime getDisableDebugLoggingDate() {
        return disableDebugLoggingDate;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Boolean getLocal() {
        return local;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public Integer getDataPortRangeStart() {
        return dataPortRangeStart;
    }

    public Integer getDataPortRangeEnd() {
        return dataPortRangeEnd;
    }

    public Integer getLoadFactor() {
        return loadFactor;
    }

    public Integer getAdditionalLoadFactor() {
        return additionalLoadFactor;
    }

    public String getPreSharedKey() {
        return preSharedKey;
    }

    public String getMasterPassword() {
        return masterPassword;
    }

    public String getUuid() {
        return uuid;
    }

    public Boolean getPreventModification() {
        return preventModification;
    }

    public Boolean getMonitorAddressChanges() {
        return monitorAddressChanges;
    }

    public Boolean getFirewalled() {
        return firewalled;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public TransporterPool getTransporterPool() {
        return transporterPool;
    }

    // Returns false unless setProxyTransporter(true) has been called.
    public boolean isProxyTransporter() {
        return isProxyTransporter;
    }

    public boolean isChangeCertificate() {
        return changeCertificate;
    }

    public String getVmVid() {
        return vmVid;
    }

    public String getCredentialVid() {
        return credentialVid;
    }

    public TransporterHost getProxyTransporterHost() {
        return proxyTransporterHost;
    }

    public Boolean getAllowVmwarevSphereCapability() {
        return allowVmwarevSphereCapability;
    }

    public Boolean getAllowRepositoryManagementCapability() {
        return allowRepositoryManagementCapability;
    }

    public TransporterHost.TYPE getType() {
        return type;
    }
}
