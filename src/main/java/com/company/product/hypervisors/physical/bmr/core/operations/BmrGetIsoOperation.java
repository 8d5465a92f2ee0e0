/*
 * Produces the bootable recovery ISO for a caller. It either streams the ISO into the current HTTP
 * response as a download or, for requests from a remote MSP, writes it to a local file that is
 * returned. getIso first has BmrPatchImageOperation make sure the image in package storage is
 * present and patched. It then registers its own cancellable operation, copies the image through
 * that operation's progress listener, and reports start, completion, stop or failure as BMR events
 * tied to one activity. getOutputFile and createOutputStream must agree on the remote MSP check:
 * one supplies the file and the other opens the stream for it.
 */
package com.company.product.hypervisors.physical.bmr.core.operations;

import com.company.product.api.hypervisors.physical.bmr.dto.GetIsoRequestDto;
import com.company.product.direct.WrappedHttpRequestImpl;
import com.company.product.direct.WrappedHttpResponseImpl;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.util.ExtDirectWebUtils;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEndGetIsoEvent;
import com.company.product.hypervisors.physical.bmr.core.events.BmrStartGetIsoEvent;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.integration.bmr.service.ActivityBmrService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.util.DownloadUtils;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.NetUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.web.WebUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import javax.servlet.ServletOutputStream;

import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class BmrGetIsoOperation {

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;
    @Autowired
    protected OperationService operationService;
    @Autowired
    private BmrPatchImageOperation bmrPatchImageOperation;
    @Autowired
    private ActivityBmrService activityBmrService;
    @Autowired
    protected AuthenticationService authenticationService;
    @Autowired
    private ActivityService activityService;
    @Autowired
    private PackageStorageService packageStorageService;
    @Autowired
    private EventService eventService;


    /**
     * A fresh random UUID on every call, unlike the single shared UUID of BmrPatchImageOperation,
     * so several downloads can be registered side by side.
     */
    private String getOperationUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Builds the download name from a localized template filled with the product name, the full
     * version and the local IP. A product name such as "A & B" becomes "A_B" before it is
     * inserted, and the result goes through renderFilename with "_" as the second argument. The
     * same name is given to prepareFileResponse and used as the remote MSP output file name.
     */
    public String getImageFileNameToBrowser() {

        ProductVersion productVersion = VersionService.getProductVersion();
        String currentProductVersion = productVersion.getVersion();
        String host = NetUtils.getLocalIp().getIp();
        String productName = productVersion.getProductName().replace(" & ", "_");

        String isoFileNameToBrowser = RenderingUtils.renderFilename(Lang.get("physical.bmr.get.iso.file.name", productName, currentProductVersion, host), "_");

        return isoFileNameToBrowser;

    }

    /**
     * Needs a logged-in user, because that user's name goes into every event. Returns the written
     * file for remote MSP requests and null otherwise, since in that case the bytes have already
     * gone into the HTTP response. Any exception is reported as a STOPPED or FAILED end event and
     * then rethrown.
     */
    public File getIso(GetIsoRequestDto getIsoRequestDto) throws Exception {

        User authenticatedUser = authenticationService.getLoggedUser();
        String host = NetUtils.getLocalIp().getIp();

        // The start event is created with the patch operation's shared UUID; registerOperation
        // later overwrites it with this download's own UUID, which the finally block reads when it
        // unregisters.
        BmrStartGetIsoEvent bmrStartGetIsoEvent = new BmrStartGetIsoEvent(authenticatedUser.getName(), host, getIsoRequestDto, bmrPatchImageOperation.getOperationUuid());
        this.alerter.eventInfo(EventConstants.SOURCE.BMR, bmrStartGetIsoEvent);

        FileInputStream in = null;
        OutputStream out = null;

        try {

            // Blocks until the image is downloaded and patched, either by this thread or by
            // another caller that is already preparing it; a failure here goes straight to the
            // catch before this download's own operation exists.
            bmrPatchImageOperation.prepareImage();

            this.activityService.update(bmrStartGetIsoEvent.getActivityId(), Activity.STATUS.RUNNING, Lang.get("physical.bmr.get.iso.preparation.successful"), DatetimeUtils.getCurrentDatetime());

            // Registered only after preparation, so the UUID stored on the activity refers to the
            // copy step.
            Operation operation = registerOperation(bmrStartGetIsoEvent);

            // The relative "packages" directory is resolved against the process working directory,
            // and the file name comes from package storage.
            File imageFile = new File("packages", packageStorageService.getBootableMediaIsoFileName());
            in = new FileInputStream(imageFile);

            File outputFile = getOutputFile();
            out = createOutputStream(outputFile);

            // Passes the operation's progress listener so the copy reports its progress against
            // this download's operation.
            StreamUtils.copyStream(in, out, operation.getProgressListener());

            // Checks once more after the copy, so a stop that arrived at the end is reported as
            // STOPPED instead of COMPLETED.
            operation.getProgressListener().assertNotStopped();

            // The completion event carries no host and no error text, only the user and the time
            // elapsed between the start event and now, formatted by prettySeconds.
            Event successEvent = this.alerter.eventInfo(
                    EventConstants.SOURCE.BMR,
                    new BmrEndGetIsoEvent(
                            PhysicalConstants.OPERATION_STATUS.COMPLETED,
                            bmrStartGetIsoEvent.getActivityId(),
                            null,
                            authenticatedUser.getName(),
                            null,
                            RenderingUtils.prettySeconds(Seconds.secondsBetween(bmrStartGetIsoEvent.getDateTime(), DatetimeUtils.getCurrentDatetime()).getSeconds())
                    ));

            // Sets the stored success event to 100 percent.
            this.eventService.updateProgressAndDescription(successEvent, 100, null);

            return outputFile;

        } catch (Exception ex) {

            // A stop, whether from assertNotStopped or passed up from prepareImage, ends as
            // STOPPED with no error message.
            if (ex instanceof ExecutionStoppedException) {
                this.alerter.eventError(
                        EventConstants.SOURCE.BMR,
                        new BmrEndGetIsoEvent(
                                PhysicalConstants.OPERATION_STATUS.STOPPED,
                                bmrStartGetIsoEvent.getActivityId(),
                                bmrStartGetIsoEvent.getHost(),
                                authenticatedUser.getName(),
                                null,
                                RenderingUtils.prettySeconds(Seconds.secondsBetween(bmrStartGetIsoEvent.getDateTime(), DatetimeUtils.getCurrentDatetime()).getSeconds())
                        ));
            } else {
                // Keeps only the text after the first colon, so "java.io.IOException: disk full"
                // gives " disk full". With no colon, indexOf returns -1 and the whole message is
                // kept; a null message becomes empty.
                String message = ex.getMessage() != null ? ex.getMessage() : "";
                String errorMessage = Lang.get("physical.bmr.internal.error", message.substring(message.indexOf(":") + 1));
                this.alerter.eventError(
                        EventConstants.SOURCE.BMR,
                        new BmrEndGetIsoEvent(
                                PhysicalConstants.OPERATION_STATUS.FAILED,
                                bmrStartGetIsoEvent.getActivityId(),
                                bmrStartGetIsoEvent.getHost(),
                                authenticatedUser.getName(),
                                errorMessage,
                                RenderingUtils.prettySeconds(Seconds.secondsBetween(bmrStartGetIsoEvent.getDateTime(), DatetimeUtils.getCurrentDatetime()).getSeconds())
                        ));
            }
            // Rethrown after reporting, so the caller sees the original exception.
            throw ex;
        } finally {
            // Closing out also finishes the response stream or the local file; the operation is
            // then unregistered on every path, so it does not stay listed after the download ends.
            if (in != null) in.close();
            if (out != null) out.close();
            unregisterOperation(bmrStartGetIsoEvent);
        }
    }

    /**
     * Creates this download's operation with a 0 to 100 progress range, records its UUID on the
     * BMR activity and on the start event, and then registers it; unregisterOperation later reads
     * the UUID from the same event object.
     */
    private Operation registerOperation(BmrStartGetIsoEvent bmrStartGetIsoEvent) throws Exception {

        String operationUuid = getOperationUuid();

        this.activityBmrService.updateActivityBmrOperationUuid(bmrStartGetIsoEvent.getActivityId(), operationUuid);

        bmrStartGetIsoEvent.setOperationUuid(operationUuid);

        ProgressListener progressListener = ProgressListener.create(0, 100, null);
        Operation operation = new Operation(operationUuid, Lang.get("physical.bmr.get.iso.operation.name"), progressListener);
        this.operationService.register(operation);

        return operation;
    }

    private void unregisterOperation(BmrStartGetIsoEvent bmrStartGetIsoEvent) {
        this.operationService.unregister(bmrStartGetIsoEvent.getOperationUuid());
    }


    /**
     * Returns null for ordinary browser requests, where createOutputStream ignores its argument
     * and writes into the HTTP response instead.
     */
    public File getOutputFile() {
        if (!DownloadUtils.isRequestFromRemoteMsp()) {
            return null;
        }
        return new File(getImageFileNameToBrowser());
    }

    /**
     * For a remote MSP request this writes to outputFile, which must be the non-null file from
     * getOutputFile. Otherwise it takes the request and response of the current call, prepares
     * them as a file download under the browser name, and returns the response stream wrapped by
     * WebUtils to keep the security context. The casts require the call's request and response to
     * be the Wrapped implementations.
     */
    public OutputStream createOutputStream(File outputFile) throws IOException {

        if (DownloadUtils.isRequestFromRemoteMsp()) {
            return new FileOutputStream(outputFile);
        } else {
            CallMetadata callMetadata = CallContext.getCallMetadata();

            ExtDirectWebUtils.prepareFileResponse(
                    (WrappedHttpResponseImpl) callMetadata.getResponse(),
                    (WrappedHttpRequestImpl) callMetadata.getRequest(),
                    getImageFileNameToBrowser(),
                    null);

            return WebUtils.wrapResponseStreamToPreserveSecurityContext(((WrappedHttpResponseImpl) callMetadata.getResponse()).getOutputStream());
        }
    }

}
