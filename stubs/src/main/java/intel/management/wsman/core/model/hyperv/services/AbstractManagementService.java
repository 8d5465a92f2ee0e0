/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.model.hyperv.services;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.WmiObject;
import intel.management.wsman.core.system.WsmanConnection;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Calls methods of a Hyper-V management service and waits for the jobs they start.
 */
public abstract class AbstractManagementService extends WmiObject {

    private static final int STARTED = 4096;

    private String Name;
    private String SystemName;
    private String CreationClassName;
    private String SystemCreationClassName;

    protected Element call(String method, String parameters) throws HypervException {
        Map<String, String> selectors = new LinkedHashMap<>();
        selectors.put("CreationClassName", CreationClassName);
        selectors.put("Name", Name);
        selectors.put("SystemCreationClassName", SystemCreationClassName);
        selectors.put("SystemName", SystemName);
        String resourceUri = WsmanConnection.WMI_ROOT + NAMESPACE_VIRTUALIZATION + "/" + getWmiClassName();
        Element output = connection().invoke(resourceUri, selectors, method, parameters);
        int returnValue = Integer.parseInt(text(output, "ReturnValue", "0").trim());
        if (returnValue == STARTED) {
            waitForJob(output, method);
        } else if (returnValue != 0) {
            throw new HypervException(method + " failed with return value " + returnValue);
        }
        return output;
    }

    private void waitForJob(Element output, String method) throws HypervException {
        Element instanceId = WsmanConnection.findFirst(WsmanConnection.findFirst(output, "Job"), "Selector");
        String id = instanceId == null ? null : instanceId.getTextContent();
        while (true) {
            List<Msvm_ConcreteJob> jobs = query(NAMESPACE_VIRTUALIZATION, "SELECT * FROM Msvm_ConcreteJob WHERE InstanceID='" + quote(id) + "'", Msvm_ConcreteJob.class);
            Msvm_ConcreteJob job = first(jobs);
            if (job == null || job.getJobState() == 7) {
                return;
            }
            if (job.getJobState() > 7) {
                throw new HypervException(method + " failed: " + job.getErrorDescription());
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new HypervException(e);
            }
        }
    }

    protected static String text(Element parent, String name, String fallback) {
        Element e = parent == null ? null : WsmanConnection.findFirst(parent, name);
        return e == null ? fallback : e.getTextContent();
    }

    protected static String embedded(String name, List<String> instances) {
        StringBuilder sb = new StringBuilder();
        instances.forEach(i -> sb.append("<p:").append(name).append(">").append(WsmanConnection.escape(i)).append("</p:").append(name).append(">"));
        return sb.toString();
    }

    /**
     * A job started by a method, polled until it ends (7 completed, above 7 failed).
     */
    public static class Msvm_ConcreteJob extends WmiObject {

        private int JobState;
        private String ErrorDescription;

        public int getJobState() {
            return JobState;
        }

        public String getErrorDescription() {
            return ErrorDescription;
        }
    }
}
