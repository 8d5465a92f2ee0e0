/* Stand-in for the generated Nutanix Prism v3 REST client (not served by Maven Central): only the members this project calls. */
package nutanix.v3;

import java.util.logging.Logger;

public class ApiClient3 {

    private static boolean debugMode;
    private static Logger logger;

    public static void setDebugMode(boolean debug, Logger log) {
        debugMode = debug;
        logger = log;
    }
}
