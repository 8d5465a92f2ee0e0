/*
 * Adds the Windows-only settings on top of the transporter and package options. Every field is a
 * plain value set by a chained setter with no checks, and each stays null, or false, until its
 * setter runs. The inherited settings are still stored by TransporterPackageOptions and
 * PackageOptions; this class only keeps its own nine fields.
 */
package com.company.product.services.deploy.core.model;

import java.io.File;
import java.util.List;

/**
 * Options of the Windows transporter package: besides the transporter options, the data ports
 * opened in the firewall and the product data written into the uninstall registry entry.
 */
public class WindowsTransporterPackageOptions extends TransporterPackageOptions {
    /**
     * The two ends of the data port range are boxed Integers, so either can stay null when no
     * range is given. Both are stored exactly as passed.
     */
    private Integer dataPortRangeStart;
    private Integer dataPortRangeEnd;
    /**
     * Each of these strings is stored as given and stays null until its setter is called.
     */
    private String company;
    private String websiteUrl;
    private String supportEmail;
    private String productUuid;
    private String productInstallTypeUuid;
    private String version;
    /**
     * Defaults to false, so the option stays off unless setSkipVcRedist(true) is called.
     */
    private boolean skipVcRedist;

    /**
     * These six overrides call the superclass setter and only narrow the return type. A chain that
     * passes through an inherited setter, such as setPort(p).setDataPortRangeStart(s), therefore
     * keeps this type. A setter later added to a superclass needs the same override here, or a
     * chain stops compiling at the next Windows-only setter.
     */
    @Override
    public WindowsTransporterPackageOptions setPackageFile(File packageFile) {
        super.setPackageFile(packageFile);
        return this;
    }

    @Override
    public WindowsTransporterPackageOptions setDependencies(List<Dependency> dependencies) {
        super.setDependencies(dependencies);
        return this;
    }

    @Override
    public WindowsTransporterPackageOptions setInjectKey(boolean injectKey) {
        super.setInjectKey(injectKey);
        return this;
    }

    @Override
    public WindowsTransporterPackageOptions setPort(Integer port) {
        super.setPort(port);
        return this;
    }

    @Override
    public WindowsTransporterPackageOptions setCompanyFull(String companyFull) {
        super.setCompanyFull(companyFull);
        return this;
    }

    @Override
    public WindowsTransporterPackageOptions setProductName(String productName) {
        super.setProductName(productName);
        return this;
    }

    public Integer getDataPortRangeStart() {
        return dataPortRangeStart;
    }

    public WindowsTransporterPackageOptions setDataPortRangeStart(Integer dataPortRangeStart) {
        this.dataPortRangeStart = dataPortRangeStart;
        return this;
    }

    public Integer getDataPortRangeEnd() {
        return dataPortRangeEnd;
    }

    public WindowsTransporterPackageOptions setDataPortRangeEnd(Integer dataPortRangeEnd) {
        this.dataPortRangeEnd = dataPortRangeEnd;
        return this;
    }

    public String getCompany() {
        return company;
    }

    public WindowsTransporterPackageOptions setCompany(String company) {
        this.company = company;
        return this;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public WindowsTransporterPackageOptions setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
        return this;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public WindowsTransporterPackageOptions setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
        return this;
    }

    public String getProductUuid() {
        return productUuid;
    }

    public WindowsTransporterPackageOptions setProductUuid(String productUuid) {
        this.productUuid = productUuid;
        return this;
    }

    public String getProductInstallTypeUuid() {
        return productInstallTypeUuid;
    }

    public WindowsTransporterPackageOptions setProductInstallTypeUuid(String productInstallTypeUuid) {
        this.productInstallTypeUuid = productInstallTypeUuid;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public WindowsTransporterPackageOptions setVersion(String version) {
        this.version = version;
        return this;
    }

    public boolean isSkipVcRedist() {
        return skipVcRedist;
    }

    public WindowsTransporterPackageOptions setSkipVcRedist(boolean skipVcRedist) {
        this.skipVcRedist = skipVcRedist;
        return this;
    }
}
