/*
 * Facade that routes AWS transporter requests to the manage, import and deployment components,
 * each call being a single delegated operation. Add and deploy pass straight through to the manage
 * operation, while update, import and the info package catch every Throwable and rethrow it
 * wrapped in AwsTransporterServiceException. Import can run inline or be queued on the task
 * executor, and when queued its outcome reaches the caller through the request's success and
 * failure callbacks instead of the return path.
 */
package com.company.product.hypervisors.aws.transporter.core;

import com.company.product.hypervisors.aws.transporter.core.call.AddAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.call.DeployAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.call.UpdateAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.integration.deploy.AwsTransporterDeploymentService;
import com.company.product.hypervisors.aws.transporter.core.operations.ImportAwsOnboardTransporterOperation;
import com.company.product.hypervisors.aws.transporter.core.operations.ManageAwsTransporterOperation;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.call.ImportOnboardAwsTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AwsTransporterService {

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private AwsTransporterDeploymentService awsTransporterDeploymentService;

    @Autowired
    private ManageAwsTransporterOperation manageAwsTransporterOperation;

    @Autowired
    private ImportAwsOnboardTransporterOperation importAwsOnboardTransporterOperation;

    public EditTransporterResponse add( AddAwsTransporterRequest request ) throws AwsTransporterServiceException {

        // There is no try block here, so anything the manage operation throws reaches the caller
        // unwrapped, unlike update.
        return manageAwsTransporterOperation.add( request );
    }

    public EditTransporterResponse update( UpdateAwsTransporterRequest request ) throws AwsTransporterServiceException {

        // Catching Throwable means even Errors from the operation come out as
        // AwsTransporterServiceException, with the original kept as the cause.
        try {

            return manageAwsTransporterOperation.update( request );
        } catch ( Throwable t ) {

            throw new AwsTransporterServiceException( t );
        }
    }

    public EditTransporterResponse deploy( DeployAwsTransporterRequest request ) throws AwsTransporterServiceException {

        return manageAwsTransporterOperation.deploy( request );
    }

    public void importOnboardAwsTransporter( ImportOnboardAwsTransporterRequest request ) throws AwsTransporterServiceException {

        try {

            // In async mode the method returns as soon as the task is queued, so only a failure to
            // queue reaches the outer catch.
            if ( request.isAsync() ) {

                enqueue( "services.transporter.task.import.aws.name", factory -> {

                    // Exceptions inside the queued task cannot reach the original caller, so they
                    // go to request.failure, and success is called only after run returns
                    // normally.
                    try {

                        importAwsOnboardTransporterOperation.run( request );

                        request.success();
                    } catch ( Throwable t1 ) {

                        request.failure( t1 );
                    }
                } );
            } else {

                importAwsOnboardTransporterOperation.run( request );
            }
        } catch ( Throwable t ) {

            throw new AwsTransporterServiceException( t );
        }
    }

    public File getInfoPackage( TransporterHost th ) throws AwsTransporterServiceException {

        try {

            return awsTransporterDeploymentService.createMetadata( th );
        } catch ( Throwable t ) {

            throw new AwsTransporterServiceException( t );
        }
    }

    /**
     * Looks the task name up through Lang from the given key and queues the closure with the
     * account info from BasicAccountInfo.create().
     */
    private void enqueue( String taskNameKey, TaskClosure closure ) {

        taskExecutorService.queue( Lang.get( taskNameKey ), BasicAccountInfo.create(), closure );
    }
}
