/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public class VirtualMachineConfigOptionDescriptor {
    public String key;
    public String description;
    public boolean createSupported;
    public boolean defaultConfigOption;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isCreateSupported() {
        return createSupported;
    }

    public void setCreateSupported(boolean createSupported) {
        this.createSupported = createSupported;
    }

    public boolean isDefaultConfigOption() {
        return defaultConfigOption;
    }

    public void setDefaultConfigOption(boolean defaultConfigOption) {
        this.defaultConfigOption = defaultConfigOption;
    }
}
