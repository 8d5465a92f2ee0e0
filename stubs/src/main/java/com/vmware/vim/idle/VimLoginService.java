/* Stand-in for the session keep-alive service of the vim25 client fork (not served by Maven Central): only the members this project calls. */
package com.vmware.vim.idle;

import java.util.logging.Logger;

/**
 * Keeps idle vim25 sessions alive; the stand-in keeps no sessions and only holds the logger it is given.
 */
public class VimLoginService {

    private static Logger logger;

    public static void setLogger(Logger logger) {
        VimLoginService.logger = logger;
    }
}
