/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public class NamePasswordAuthentication {
    public String username;
    public String password;
    public boolean interactiveSession;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isInteractiveSession() {
        return interactiveSession;
    }

    public void setInteractiveSession(boolean interactiveSession) {
        this.interactiveSession = interactiveSession;
    }
}
