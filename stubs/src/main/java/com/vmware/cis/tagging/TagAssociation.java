/* Stand-in for the vSphere Automation SDK (vAPI runtime and CIS bindings, not served by Maven Central): only the members this project calls. */
package com.vmware.cis.tagging;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.std.DynamicID;

import java.util.List;

/**
 * Which tags are attached to which objects.
 */
public interface TagAssociation extends Service {

    List<String> listAttachedTags(DynamicID objectId);
}
