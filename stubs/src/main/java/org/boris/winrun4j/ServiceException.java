/* Stand-in for the WinRun4J Windows service launcher (not served by Maven Central): only the members this project calls. */
package org.boris.winrun4j;

public class ServiceException extends Exception {
}
