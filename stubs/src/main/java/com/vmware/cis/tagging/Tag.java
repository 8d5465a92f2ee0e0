/* Stand-in for the vSphere Automation SDK (vAPI runtime and CIS bindings, not served by Maven Central): only the members this project calls. */
package com.vmware.cis.tagging;

import com.vmware.vapi.bindings.Service;

import java.util.List;

/**
 * The tags of the server.
 */
public interface Tag extends Service {

    List<String> list();

    TagModel get(String tagId);
}
