/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25.mo;

import com.vmware.vim25.ImportSpec;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OvfCreateImportSpecParams;
import com.vmware.vim25.OvfCreateImportSpecResult;
import com.vmware.vim25.OvfFileItem;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads OVF descriptors: the files a package names become the file items of the import.
 */
public class OvfManager extends ManagedObject {

    public OvfManager(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    /**
     * A descriptor that cannot be read gives a result with an error and no spec.
     */
    public OvfCreateImportSpecResult createImportSpec(String ovfDescriptor, ManagedEntity resourcePool, Datastore datastore,
                                                      OvfCreateImportSpecParams cisp) {
        // Only the File elements of the descriptor are read; the resource pool argument is ignored
        // here, and no machine configuration is built into the spec, unlike vSphere, which builds
        // the whole import spec from the descriptor.
        OvfCreateImportSpecResult result = new OvfCreateImportSpecResult();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            NodeList files = factory.newDocumentBuilder().parse(new InputSource(new StringReader(ovfDescriptor)))
                    .getElementsByTagNameNS("*", "File");
            List<OvfFileItem> items = new ArrayList<>();
            for (int i = 0; i < files.getLength(); i++) {
                Element file = (Element) files.item(i);
                OvfFileItem item = new OvfFileItem();
                item.setDeviceId(attribute(file, "id"));
                item.setPath(attribute(file, "href"));
                String size = attribute(file, "size");
                item.setSize(size.isEmpty() ? null : Long.valueOf(size));
                items.add(item);
            }
            ImportSpec spec = new ImportSpec();
            spec.setParams(cisp);
            spec.setFileItem(items.toArray(new OvfFileItem[0]));
            spec.setDatastore(datastore.getMOR());
            result.setImportSpec(spec);
            result.setFileItem(spec.getFileItem());
        } catch (Exception e) {
            LocalizedMethodFault fault = new LocalizedMethodFault();
            fault.setLocalizedMessage("Invalid OVF descriptor: " + e.getMessage());
            result.setError(new LocalizedMethodFault[]{fault});
        }
        return result;
    }

    private static String attribute(Element element, String name) {
        String value = element.getAttributeNS("*", name);
        return value.isEmpty() ? element.getAttribute("ovf:" + name) : value;
    }
}
