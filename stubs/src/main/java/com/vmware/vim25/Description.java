/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public class Description {
    public String label;
    public String summary;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
