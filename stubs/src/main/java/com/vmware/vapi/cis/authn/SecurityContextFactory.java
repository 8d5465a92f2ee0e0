/* Stand-in for the vSphere Automation SDK (vAPI runtime and CIS bindings, not served by Maven Central): only the members this project calls. */
package com.vmware.vapi.cis.authn;

import com.vmware.vapi.core.ExecutionContext;

/**
 * Makes the security contexts of calls.
 */
public final class SecurityContextFactory {

    private SecurityContextFactory() {
    }

    public static ExecutionContext.SecurityContext createUserPassSecurityContext(String username, char[] password) {
        return new UserPassSecurityContext(username, password);
    }

    /**
     * A call made with a user name and password, as a login is.
     */
    public static class UserPassSecurityContext extends ExecutionContext.SecurityContext {
        private final String username;
        private final char[] password;

        UserPassSecurityContext(String username, char[] password) {
            this.username = username;
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public char[] getPassword() {
            return password;
        }
    }
}
