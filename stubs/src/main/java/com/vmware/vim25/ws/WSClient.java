/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25.ws;

import java.util.logging.Logger;

/**
 * The SOAP transport. The stand-in sends nothing over the network; it only keeps the debug settings it is given.
 */
public class WSClient {

    private static boolean debug;
    private static boolean logPasswords;
    private static boolean logIncoming;
    private static boolean logOutgoing;
    private static Logger logger;

    public static void setDebugMode(boolean debug, boolean logPasswords, boolean logIncoming, boolean logOutgoing, Logger logger) {
        WSClient.debug = debug;
        WSClient.logPasswords = logPasswords;
        WSClient.logIncoming = logIncoming;
        WSClient.logOutgoing = logOutgoing;
        WSClient.logger = logger;
    }

}
