/*
 * A share folder that also carries a username and password, built through either constructor.
 */
package com.company.product.api.plugin.features.repository.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class PluginCifsFolder extends PluginFolder {
    private String username;
    @ToString.Exclude
    private String password;

    /**
     * Delegates to the full constructor with null advanced options.
     */
    public PluginCifsFolder(String path, String username, String password) {
        this(path, username, password, null);
    }

    /**
     * Path and options are private to PluginFolder, so they are set through its setters.
     */
    public PluginCifsFolder(String path, String username, String password, String advancedOptions) {
        setPath(path);
        this.username = username;
        this.password = password;
        setAdvancedOptions(advancedOptions);
    }
}
