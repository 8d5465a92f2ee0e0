/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.model;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.system.WsmanConnection;
import intel.management.wsman.core.util.DeserializeContext;
import intel.management.wsman.core.util.SerializationHelper;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Base of the model classes: remembers the connection and the WMI class it was read from.
 */
public abstract class WmiObject {

    public static final String NAMESPACE_VIRTUALIZATION = "root/virtualization/v2";
    public static final String NAMESPACE_CIMV2 = "root/cimv2";

    protected transient DeserializeContext context;
    protected transient String wmiClassName;

    public void attach(DeserializeContext context, String wmiClassName) {
        this.context = context;
        this.wmiClassName = wmiClassName;
    }

    public String getWmiClassName() {
        return wmiClassName != null ? wmiClassName : getClass().getSimpleName();
    }

    /**
     * The connection the object was read through.
     */
    public WsmanConnection getContextConnection() throws HypervException {
        return connection();
    }

    protected WsmanConnection connection() throws HypervException {
        if (context == null) {
            throw new HypervException("The object was not read from a host: " + getClass().getSimpleName());
        }
        return context.getConnection();
    }

    public <T> List<T> query(String namespace, String wql, Class<T> type) throws HypervException {
        return query(context, namespace, wql, type);
    }

    public static <T> List<T> query(DeserializeContext context, String namespace, String wql, Class<T> type) throws HypervException {
        List<T> result = new ArrayList<>();
        for (Element e : context.getConnection().query(namespace, wql)) {
            result.add(SerializationHelper.deserialize(type, e, context));
        }
        return result;
    }

    public static <T> T first(List<T> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    public static String quote(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public String toString() {
        return SerializationHelper.serialize(this, getWmiClassName());
    }
}
