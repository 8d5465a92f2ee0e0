/*
 * Picks where download output goes, based on the metadata CallContext holds for the current call.
 * When that call's request is a RemoteCall, output goes to a local File; otherwise the HTTP
 * response is prepared as a file download and its wrapped output stream is returned. Every public
 * method checks isRequestFromRemoteMsp first, and both output paths share the name logic in
 * createFileName. Callers take a File from getOutputFile, which is null for local calls, and pass
 * it to createOutputStream, which opens it only in the remote case.
 */
package com.company.product.services.multitenancy.util;

import com.company.product.direct.WrappedHttpRequestImpl;
import com.company.product.direct.WrappedHttpResponseImpl;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.util.ExtDirectWebUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.shared.socket.dto.RemoteCall;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.web.WebUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import javax.servlet.ServletOutputStream;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Class used to create output file streams in tenant scoped tasks for remote control of tenant.
 * It is responsible for understanding when a tenant scoped task was called remotely from MSP
 * and tuning the result output streams accordingly to serve data in MSP.
 *
 * Typical usage:
 * <code>
 *      File outputFile = DownloadUtils.getOutputFile(filename, clockOffset, pattern, langKey);
 *
 *      if (DownloadUtils.isRequestFromRemoteMsp()) {   //remote
 *           out = new BufferedOutputStream(new FileOutputStream(outputFile));
 *      } else {    //local
 *           out = new BufferedOutputStream(DownloadUtils.createOutputStream(null, filename, clockOffset, pattern, langKey));
 *      }
 * </code>
 */
public class DownloadUtils {

    /**
     * The File is built from the rendered name alone, so callers get a usable value only in remote
     * mode and must handle null otherwise.
     */
    public static File getOutputFile(String filename, int clockOffset, String dateFormat, String archiveNameKey) {
        if (isRequestFromRemoteMsp()) {
            final String outputFilename = createFileName(filename, clockOffset, dateFormat, archiveNameKey);

            return new File(outputFilename);
        }

        return null;
    }

    public static String getRemoteTenantUuid() {
        if (isRequestFromRemoteMsp()) {
            CallMetadata callMetadata = CallContext.getCallMetadata();
            // The cast holds because the check above has just confirmed that this call's request
            // is a RemoteCall; for local calls the method returns null.
            return ((RemoteCall)callMetadata.getRequest()).getTenantUuid();
        }

        return null;
    }

    /**
     * In remote mode only outputFile is used, so it must be non-null, and the name arguments are
     * ignored. In local mode outputFile is ignored and the name is computed again from the other
     * arguments.
     */
    public static OutputStream createOutputStream(File outputFile, String filename, int clockOffset, String dateFormat, String archiveNameKey) throws IOException {
        if (isRequestFromRemoteMsp()) {
            return new FileOutputStream(outputFile);
        } else {
            final CallMetadata callMetadata = CallContext.getCallMetadata();
            final String outputFilename = createFileName(filename, clockOffset, dateFormat, archiveNameKey);

            // The response is prepared as a download under the computed name before its output
            // stream is handed back, so the caller writes the body only after that setup.
            ExtDirectWebUtils.prepareFileResponse(
                (WrappedHttpResponseImpl) callMetadata.getResponse(),
                (WrappedHttpRequestImpl) callMetadata.getRequest(),
                outputFilename, null);

            return WebUtils.wrapResponseStreamToPreserveSecurityContext(
                    ((WrappedHttpResponseImpl) callMetadata.getResponse()).getOutputStream());
        }
    }

    public static boolean isRequestFromRemoteMsp() {
        final CallMetadata callMetadata = CallContext.getCallMetadata();

        // A call with no metadata, a null request, or a request of any other type counts as local.
        return (callMetadata != null
                && callMetadata.getRequest() != null
                && callMetadata.getRequest() instanceof RemoteCall);
    }

    /**
     * A non-empty filename wins: "report" becomes renderFilename("report", "-"). For null or "",
     * the current time in a zone offset by clockOffset milliseconds (3600000 gives UTC+01:00) is
     * formatted with dateFormat, or with the 12-hour timestamp format when dateFormat is null.
     * That text goes into the localized message for archiveNameKey. Joda rejects offsets outside
     * ±23:59:59.999 with IllegalArgumentException.
     */
    private static String createFileName(String filename, int clockOffset, String dateFormat, String archiveNameKey) {
        final DateTimeZone tz = DateTimeZone.forOffsetMillis(clockOffset);

        final String resultingFilename;
        if (Objects.nonNull(filename) && !filename.isEmpty()) {
            resultingFilename = RenderingUtils.renderFilename(filename, "-");
        } else {
            final DateTime nowTz = new DateTime().withZone(tz);
            final String dateStr = RenderingUtils.prettyDate(
                    nowTz.withZone(tz),
                    ObjectUtils.firstNonNull(dateFormat, LocaleUtils.getTimestampFormat12()));
            resultingFilename = RenderingUtils.renderFilename(Lang.get(archiveNameKey, dateStr), "-");
        }

        return resultingFilename;
    }
}
