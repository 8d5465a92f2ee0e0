/*
 * Adds username and password to the shared folder export request for the CIFS target. These
 * setters return this for chaining, while the inherited setters return void, so a chain must set
 * the CIFS fields before any inherited ones.
 */
package com.company.product.services.exportbackup.core.call;

import com.company.product.services.i18n.RenderingUtils;

public class ExportToCifsRequest extends ExportToFolderRequest {
    /**
     * Username.
     */
    private String username;
    /**
     * Password.
     */
    private String password;

    public String getUsername() {
        return username;
    }

    public ExportToCifsRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public ExportToCifsRequest setPassword(String password) {
        this.password = password;
        return this;
    }


    @Override
    public String toString() {
        return "ExportToCifsRequest{\n" +
                "username='" + username + '\'' +
                ",\n password='" + RenderingUtils.obfuscatePassword(password) + '\'' +
                "} " + super.toString();
    }
}
