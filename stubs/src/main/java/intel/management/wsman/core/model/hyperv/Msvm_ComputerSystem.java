/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.WmiObject;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.system.WsmanConnection;
import intel.management.wsman.core.util.SerializationHelper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A Hyper-V host or virtual machine; its related objects are read with follow-up queries.
 */
public class Msvm_ComputerSystem extends WmiObject {

    private String Name;
    private String ElementName;
    private int HealthState;
    private int EnabledState;

    public String getName() {
        return Name;
    }

    public String getElementName() {
        return ElementName;
    }

    public int getHealthState() {
        return HealthState;
    }

    public InstanceId getInstanceId() {
        return InstanceId.fromName(Name);
    }

    private String associators(String resultClass) {
        return "ASSOCIATORS OF {Msvm_ComputerSystem.CreationClassName=\"Msvm_ComputerSystem\",Name=\"" + Name + "\"} WHERE ResultClass=" + resultClass;
    }

    public Msvm_Memory getMemory() throws HypervException {
        return first(query(NAMESPACE_VIRTUALIZATION, associators("Msvm_Memory"), Msvm_Memory.class));
    }

    public List<Msvm_Processor> getProcessor() throws HypervException {
        return query(NAMESPACE_VIRTUALIZATION, associators("Msvm_Processor"), Msvm_Processor.class);
    }

    public List<Msvm_VideoHead> getVideoHeads() throws HypervException {
        return query(NAMESPACE_VIRTUALIZATION, associators("Msvm_VideoHead"), Msvm_VideoHead.class);
    }

    public List<Msvm_GuestNetworkAdapterConfiguration> getGuestNetworkAdapterConfigurations() throws HypervException {
        return query(NAMESPACE_VIRTUALIZATION, "SELECT * FROM Msvm_GuestNetworkAdapterConfiguration WHERE InstanceID LIKE 'Microsoft:GuestNetwork\\\\" + quote(Name) + "%'",
                Msvm_GuestNetworkAdapterConfiguration.class);
    }

    /**
     * Every device setting of the machine's current configuration, each as the model class of its WMI class where
     * one exists.
     */
    public List<? extends CIM_ResourceAllocationSettingData> getAllResourceAllocationSettingData() throws HypervException {
        List<CIM_ResourceAllocationSettingData> result = new ArrayList<>();
        for (Element e : connection().query(NAMESPACE_VIRTUALIZATION, "SELECT * FROM CIM_ResourceAllocationSettingData WHERE InstanceID LIKE 'Microsoft:" + quote(Name) + "%'")) {
            result.add(SerializationHelper.deserialize(modelClass(e.getLocalName()), e, context));
        }
        return result;
    }

    private static Class<? extends CIM_ResourceAllocationSettingData> modelClass(String wmiClass) {
        try {
            return Class.forName(Msvm_ComputerSystem.class.getPackage().getName() + "." + wmiClass).asSubclass(CIM_ResourceAllocationSettingData.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            return CIM_ResourceAllocationSettingData.class;
        }
    }

    /**
     * The intrinsic key-value pairs the guest's integration services publish (FullyQualifiedDomainName, OSName...).
     */
    public Map<String, String> getKvpExchangeComponentsMap() throws HypervException {
        Map<String, String> result = new LinkedHashMap<>();
        for (Element component : connection().query(NAMESPACE_VIRTUALIZATION, associators("Msvm_KvpExchangeComponent"))) {
            for (String item : WsmanConnection.properties(component).getOrDefault("GuestIntrinsicExchangeItems", new ArrayList<>())) {
                try {
                    Element instance = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(new ByteArrayInputStream(item.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
                    String name = null;
                    String data = null;
                    NodeList properties = instance.getElementsByTagName("PROPERTY");
                    for (int i = 0; i < properties.getLength(); i++) {
                        Element p = (Element) properties.item(i);
                        if ("Name".equals(p.getAttribute("NAME"))) {
                            name = p.getTextContent();
                        } else if ("Data".equals(p.getAttribute("NAME"))) {
                            data = p.getTextContent();
                        }
                    }
                    if (name != null) {
                        result.put(name, data);
                    }
                } catch (Exception e) {
                    throw new HypervException(e);
                }
            }
        }
        return result;
    }

    /**
     * Asks for another state (2 on, 3 off, 6 saved...) and returns the method's return value.
     */
    public int requestStateChange(int requestedState) throws HypervException {
        Map<String, String> selectors = new LinkedHashMap<>();
        selectors.put("CreationClassName", "Msvm_ComputerSystem");
        selectors.put("Name", Name);
        Element output = connection().invoke(WsmanConnection.WMI_ROOT + NAMESPACE_VIRTUALIZATION + "/Msvm_ComputerSystem", selectors, "RequestStateChange",
                "<p:RequestedState>" + requestedState + "</p:RequestedState>");
        Element value = WsmanConnection.findFirst(output, "ReturnValue");
        return value == null ? 0 : Integer.parseInt(value.getTextContent().trim());
    }

    public int getEnabledState() {
        return EnabledState;
    }
}
