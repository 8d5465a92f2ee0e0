/* Stand-in for the WinRun4J Windows service launcher (not served by Maven Central): only the members this project calls.
   Outside a Windows service host nothing asks the service to stop, so isShutdown stays false. */
package org.boris.winrun4j;

public abstract class AbstractService {
    protected volatile boolean shutdown = false;

    public boolean isShutdown() {
        return shutdown;
    }

    public abstract int serviceMain(String[] args) throws ServiceException;
}
