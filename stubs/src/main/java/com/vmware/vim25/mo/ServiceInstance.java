/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25.mo;

import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ManagedObjectReference;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

/**
 * The entry point of a session: logs in to the server the URL names and hands out its root objects.
 */
public class ServiceInstance extends ManagedObject implements AutoCloseable {

    public ServiceInstance(URL url, String username, String password, boolean ignoreCert)
            throws RemoteException, MalformedURLException {
        // ignoreCert is ignored here, and no SOAP request is sent: the session is opened against
        // an in-memory inventory named by the URL's host.
        super(connect(url, username, password), new ManagedObjectReference("ServiceInstance", "ServiceInstance"));
        getServerConnection().setServiceInstance(this);
    }

    private static ServerConnection connect(URL url, String username, String password) throws RemoteException {
        if (url == null || url.getHost() == null || url.getHost().isEmpty()) {
            throw new RemoteException("No server address given");
        }
        Inventory inventory = Inventory.of(url.getHost());
        inventory.login(username, password);
        return new ServerConnection(url, inventory);
    }

    public AboutInfo getAboutInfo() {
        return inventory().getAbout();
    }

    public Folder getRootFolder() {
        return new Folder(getServerConnection(), inventory().getRootFolder());
    }

    public PerformanceManager getPerformanceManager() {
        return new PerformanceManager(getServerConnection(), new ManagedObjectReference("PerformanceManager", "PerfMgr"));
    }

    public IoFilterManager getIoFilterManager() {
        return new IoFilterManager(getServerConnection(), new ManagedObjectReference("IoFilterManager", "IoFilterManager"));
    }

    public OvfManager getOvfManager() {
        return new OvfManager(getServerConnection(), new ManagedObjectReference("OvfManager", "OvfManager"));
    }

    public GuestOperationsManager getGuestOperationsManager() {
        return new GuestOperationsManager(getServerConnection(), new ManagedObjectReference("GuestOperationsManager", "guestOperationsManager"));
    }

    /**
     * Ends the session.
     */
    @Override
    public void close() {
        getServerConnection().logout();
    }
}
