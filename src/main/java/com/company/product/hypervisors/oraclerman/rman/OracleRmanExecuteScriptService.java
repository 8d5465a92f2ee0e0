/*
 * Chooses the Linux or Windows script service by the type of the database's discovery item and
 * forwards the request unchanged; any other type raises FeatureNotSupportedException.
 */
package com.company.product.hypervisors.oraclerman.rman;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.rman.call.ExecuteCommandRequest;
import com.company.product.hypervisors.oraclerman.rman.call.ExecuteCommandResponse;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OracleRmanExecuteScriptService {

    @Autowired
    private GenericResolver genericResolver;

    @Autowired
    private WindowsOracleRmanExecuteScriptService windowsOracleRmanExecuteScriptService;

    @Autowired
    private LinuxOracleRmanExecuteScriptService linuxOracleRmanExecuteScriptService;

    public ExecuteCommandResponse executeCommand(ExecuteCommandRequest request) throws OracleRmanExecuteScriptServiceException {
        try {
            // Reattached here only to read the platform type; the chosen service reattaches the
            // database again itself.
            OracleRmanDatabase database = genericResolver.reattach(request.getDatabase());
            OracleRmanDiscoveryItem di = genericResolver.reattach(database.getDiscoveryItem());

            switch (di.getType()) {
                case LINUX:
                    return linuxOracleRmanExecuteScriptService.executeCommand(request);
                case WINDOWS:
                    return windowsOracleRmanExecuteScriptService.executeCommand(request);
                default:
                    throw new FeatureNotSupportedException();
            }
        } catch (OracleRmanExecuteScriptServiceException e) {
            throw new OracleRmanExecuteScriptServiceException(e);
        }
    }

}
