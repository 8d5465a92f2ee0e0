/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25.mo.util;

import com.vmware.vim25.mo.ManagedObject;

import java.util.Hashtable;

/**
 * Reads several properties of several objects in one call.
 */
public class PropertyCollectorUtil {

    /**
     * One table for each object, in the order given, holding the properties that are set.
     */
    @SuppressWarnings("rawtypes")
    public static Hashtable[] retrieveProperties(ManagedObject[] mos, String moType, String[] propPaths) {
        // Ignores moType and reads each path separately; the library fetches all in one
        // PropertyCollector request.
        Hashtable[] result = new Hashtable[mos.length];
        for (int i = 0; i < mos.length; i++) {
            Hashtable<String, Object> table = new Hashtable<>();
            for (String path : propPaths) {
                Object value = mos[i].getCurrentProperty(path);
                if (value != null) {
                    table.put(path, value);
                }
            }
            result[i] = table;
        }
        return result;
    }
}
