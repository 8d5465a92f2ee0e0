/*
 * Adds the transporter's port, full company name and product name to the package options.
 */
package com.company.product.services.deploy.core.model;

import java.io.File;
import java.util.List;

/**
 * Options of a transporter package: its control port and the names written into its service.
 */
public class TransporterPackageOptions extends PackageOptions {
    /**
     * Holds a default until setPort is called; setPort(null) leaves the field null.
     */
    private Integer port = 9446;
    private String companyFull;
    private String productName;

    /**
     * The three overrides only narrow the return type. A chain such as new
     * TransporterPackageOptions().setPackageFile(f).setPort(p) therefore still reaches setPort,
     * and the values themselves stay in PackageOptions.
     */
    @Override
    public TransporterPackageOptions setPackageFile(File packageFile) {
        super.setPackageFile(packageFile);
        return this;
    }

    @Override
    public TransporterPackageOptions setDependencies(List<Dependency> dependencies) {
        super.setDependencies(dependencies);
        return this;
    }

    @Override
    public TransporterPackageOptions setInjectKey(boolean injectKey) {
        super.setInjectKey(injectKey);
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public TransporterPackageOptions setPort(Integer port) {
        this.port = port;
        return this;
    }

    public String getCompanyFull() {
        return companyFull;
    }

    public TransporterPackageOptions setCompanyFull(String companyFull) {
        this.companyFull = companyFull;
        return this;
    }

    public String getProductName() {
        return productName;
    }

    public TransporterPackageOptions setProductName(String productName) {
        this.productName = productName;
        return this;
    }
}
