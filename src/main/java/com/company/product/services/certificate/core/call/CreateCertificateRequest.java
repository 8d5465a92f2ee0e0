/*
 * Mutable request carrying a name, password, certificate bytes and description for creating a
 * certificate; each setter returns the instance for chaining.
 */
package com.company.product.services.certificate.core.call;

public class CreateCertificateRequest {

    private String name;

    private String password;

    /**
     * The setter keeps the caller's array and the getter returns that same array, so a change made
     * on either side is visible to the other.
     */
    private byte[] certificate;

    private String description;

    public String getName() {
        return name;
    }

    public CreateCertificateRequest setName(String name) {
        this.name = name;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public CreateCertificateRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public byte[] getCertificate() {
        return certificate;
    }

    public CreateCertificateRequest setCertificate(byte[] certificate) {
        this.certificate = certificate;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public CreateCertificateRequest setDescription(String description) {
        this.description = description;
        return this;
    }
}
