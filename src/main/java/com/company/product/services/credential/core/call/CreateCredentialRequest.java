/*
 * Holds the caller's input for creating a credential, with password, private key, key file name
 * and key password as separate optional strings. Every setter returns this, so a request can be
 * filled in one chained expression before it is handed to CredentialService.
 */
package com.company.product.services.credential.core.call;

import com.company.product.constants.CommonConstants;

public class CreateCredentialRequest {

    /**
     * Selects the credential kind; a stored Credential reports isPrivateKey only when this is
     * PRIVATE_KEY.
     */
    private CommonConstants.CREDENTIAL_TYPE   type;

    /**
     * CredentialService also copies this into the credential's name, since the request carries no
     * separate name.
     */
    private String                    username;

    /**
     * On update a null password keeps the stored one instead of clearing it.
     */
    private String                    password;

    /**
     * On update a non-null key replaces both the stored key and its file name; a null key keeps
     * both.
     */
    private String                    privateKey;

    private String                    privateKeyFileName;

    private String                    keyPassword;

    private String                    description;

    public CommonConstants.CREDENTIAL_TYPE getType() {
        return type;
    }

    public CreateCredentialRequest setType(CommonConstants.CREDENTIAL_TYPE type) {
        this.type = type;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public CreateCredentialRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public CreateCredentialRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public CreateCredentialRequest setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
        return this;
    }

    public String getPrivateKeyFileName() {
        return privateKeyFileName;
    }

    public CreateCredentialRequest setPrivateKeyFileName(String privateKeyFileName) {
        this.privateKeyFileName = privateKeyFileName;
        return this;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public CreateCredentialRequest setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public CreateCredentialRequest setDescription(String description) {
        this.description = description;
        return this;
    }
}
