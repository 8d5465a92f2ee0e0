/*
 * Test double, active only under the "emulator" profile, that touches no host. Each search returns
 * three made-up files whatever its arguments: random ".edb" names, random sizes and UUID strings,
 * and the current time in epoch seconds. The environment check always succeeds.
 */
package com.company.product.services.rts.rts.core;

import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFile;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("emulator")
public class UtilityServiceEmul implements UtilityService {

    @Override
    public List<VirtualMountFile> searchFiles(AgentSessionContext context, Collection<String> paths,
                                                    Collection<String> extensions,
                                                    Collection<String> ignoring,
                                                    Integer limit,
                                                    String searchCondition) {
        final List<VirtualMountFile> files = new ArrayList<>();
        // The count is fixed at three; the limit, paths and extensions passed in are ignored.
        for (int i = 0; i < 3; i++) {
            files.add(new VirtualMountFile(UUID.randomUUID()+".edb",
                    new Random().nextLong(),
                    UUID.randomUUID().toString(),
                    System.currentTimeMillis()/1000));
        }
        return files;
    }

    /**
     * Does nothing, so under this profile the environment check never throws.
     */
    @Override
    public void checkEnvironment(AgentSessionContext context, VirtualMountDisk[] disks,
                                 FlrConstants.APP_TYPE applicationType) {
    }
}
