/*
 * Receives remoting posts, turns each call into arguments for a registered Java method, dispatches
 * it through RemotingSupportService and writes the JSON answers; it also serves the API
 * descriptor. route tells a form post, whose fields build one call and whose uploads feed File
 * parameters, from a JSON body holding one call or a batch. Every call goes through processCall,
 * which publishes a CallMetadata on CallContext for its duration, checks the sid and builds
 * arguments with createParameters. It then either streams a returned file or returns a JSON
 * answer. Failures inside a call become exception answers rather than escaping route.
 */
package com.company.product.direct.server.controller;

import com.company.product.direct.WrappedHttpRequestImpl;
import com.company.product.direct.WrappedHttpResponseImpl;
import com.company.product.direct.dto.FileResponse;
import com.company.product.direct.dto.TemporaryUtilDto;
import com.company.product.direct.server.controller.interfaces.UploadFileInfo;
import com.company.product.direct.server.rpc.RemotingSupportService;
import com.company.product.direct.server.rpc.RemotingSupportServiceException;
import com.company.product.direct.server.rpc.model.RemotingMethod;
import com.company.product.direct.server.util.ExtDirectWebUtils;
import com.company.product.direct.util.ExtDirectUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.socket.utils.MessageUtils;
import com.company.product.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * Ext Direct style router. A call is a JSON object {"action", "method", "data": [...], "type":
 * "rpc", "tid", "sid"}, or a form post with the same fields and "data" as JSON text, where
 * uploaded files fill the File parameters. A JSON array of calls is a batch and gets an array of
 * answers. Each answer is {"type": "rpc", "tid", "action", "method", "result"}, or {"type":
 * "exception", "tid", "action", "method", "message", "where"} when the call failed, "message"
 * being the message of the root cause and "where" the class of the exception. A single call
 * returning a file is answered with the file itself. "sid" is the upper case hex MD5 of action,
 * method and tid.
 */
public abstract class AbstractExtDirectRouterController {

    /**
     * Static, so one setting covers every router controller; volatile, so request threads see a
     * change made by setDebugMode.
     */
    private static volatile boolean debugMode = false;
    private static volatile boolean logApiRequestsInDebugMode = false;

    @Autowired
    private RemotingSupportService remotingSupportService;

    @Autowired
    @Qualifier("AlerterWebRequest")
    private Alerter alerter;

    /**
     * Built on first use, because the type adaptors come from remotingSupportService, which is
     * injected only after construction.
     */
    private volatile Gson gson;

    /**
     * With both flags on, every call and its answer are logged.
     */
    public static void setDebugMode(boolean debugMode, boolean logApiRequestsInDebugMode) {
        AbstractExtDirectRouterController.debugMode = debugMode;
        AbstractExtDirectRouterController.logApiRequestsInDebugMode = logApiRequestsInDebugMode;
    }

    protected void route(HttpServletRequest request, HttpServletResponse response) throws IOException {
        WrappedHttpRequestImpl wrappedRequest = new WrappedHttpRequestImpl(request);
        WrappedHttpResponseImpl wrappedResponse = new WrappedHttpResponseImpl(response);
        String callerAddress = ExtDirectWebUtils.getAddressFromRequest(wrappedRequest);

        JsonElement answer;
        // An action parameter marks a form post; otherwise the body is read as JSON.
        if (request.getParameter("action") != null) {
            JsonObject call = new JsonObject();
            call.addProperty("action", request.getParameter("action"));
            call.addProperty("method", request.getParameter("method"));
            String tid = request.getParameter("tid");
            // One to nine digits always fit an int, so such tids are echoed as numbers, as in JSON
            // posts; e.g. "42" becomes 42 while "x7" stays a string.
            if (tid != null && tid.matches("\\d{1,9}")) {
                call.addProperty("tid", Integer.valueOf(tid));
            } else {
                call.addProperty("tid", tid);
            }
            call.addProperty("sid", request.getParameter("sid"));
            String data = request.getParameter("data");
            // Form data arrives as JSON text. Missing data becomes JSON null, and malformed text
            // throws out of route before any call runs.
            call.add("data", data == null ? JsonNull.INSTANCE : JsonParser.parseString(data));
            List<MultipartFile> uploads = new ArrayList<>();
            // Uploads from every field are pooled in map order, and File parameters consume them
            // in that order.
            if (request instanceof MultipartHttpServletRequest) {
                ((MultipartHttpServletRequest) request).getMultiFileMap().values().forEach(uploads::addAll);
            }
            // single is true, so a returned file may be streamed as the whole response.
            answer = processCall(call, uploads, wrappedRequest, wrappedResponse, callerAddress, true);
        } else {
            JsonElement input;
            // The body is decoded as UTF-8 whatever charset the request declares.
            try (Reader reader = new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8)) {
                input = JsonParser.parseReader(reader);
            }
            if (input.isJsonArray()) {
                JsonArray answers = new JsonArray();
                for (JsonElement call : input.getAsJsonArray()) {
                    // Each element must be an object. single is false here, so files are refused,
                    // and a null answer from a skipped write is stored in the array as JSON null
                    // by JsonArray.add.
                    answers.add(processCall(call.getAsJsonObject(), null, wrappedRequest, wrappedResponse, callerAddress, false));
                }
                answer = answers;
            } else {
                answer = processCall(input.getAsJsonObject(), null, wrappedRequest, wrappedResponse, callerAddress, true);
            }
        }

        // A null answer means the call wrote the response itself or asked for no answer, so
        // nothing more is written.
        if (answer != null) {
            response.setContentType("application/json;charset=UTF-8");
            response.getOutputStream().write(getGson().toJson(answer).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The API descriptor script: the router URL and, for each action, its methods with their
     * parameter count.
     */
    protected void api(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // under /t/<tid>/... the request was forwarded; the router is beside the original path
        String path = (String) request.getAttribute(RequestDispatcher.FORWARD_REQUEST_URI);
        // Example: a request for /t/5/c/api yields the router URL /t/5/c/router.
        if (path == null) {
            path = request.getRequestURI();
        }
        JsonObject api = new JsonObject();
        api.addProperty("url", path.substring(0, path.lastIndexOf('/')) + "/router");
        api.addProperty("type", "remoting");
        JsonObject actions = new JsonObject();
        for (Map.Entry<String, Map<String, RemotingMethod>> action : remotingSupportService.getMetadata().getActions().entrySet()) {
            JsonArray methods = new JsonArray();
            for (RemotingMethod remotingMethod : action.getValue().values()) {
                JsonObject method = new JsonObject();
                method.addProperty("name", remotingMethod.getName());
                method.addProperty("len", remotingMethod.getParameterCount());
                // batched false is written only for methods with buffering disabled; other methods
                // leave the key out.
                if (remotingMethod.isDisableBuffering()) {
                    method.addProperty("batched", false);
                }
                methods.add(method);
            }
            actions.add(action.getKey(), methods);
        }
        api.add("actions", actions);
        response.setContentType("text/javascript;charset=UTF-8");
        // Written as a JavaScript assignment, so a page can load it with a script tag.
        response.getOutputStream().write(("var REMOTING_API = " + api + ";").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the answer of the call, or null when the call wrote the response itself.
     */
    private JsonObject processCall(JsonObject call, List<MultipartFile> uploads, WrappedHttpRequestImpl request, WrappedHttpResponseImpl response,
                                   String callerAddress, boolean single) {
        String action = getString(call, "action");
        String methodName = getString(call, "method");
        JsonElement tid = call.get("tid");

        JsonObject answer = new JsonObject();
        answer.addProperty("action", action);
        answer.addProperty("method", methodName);
        // The tid is echoed as received, number or string; a missing tid is stored as JSON null.
        answer.add("tid", tid);

        // Published before any check and cleared in finally, so the metadata lasts exactly as long
        // as this call, whatever its outcome.
        CallMetadata callMetadata = new CallMetadata(request, response, callerAddress);
        CallContext.setCallMetadata(callMetadata);
        try {
            String sid = getString(call, "sid");
            // A JSON null or missing tid counts as empty text; a numeric tid uses its decimal
            // text.
            String tidText = tid == null || tid.isJsonNull() ? "" : tid.getAsString();
            // equalsIgnoreCase matches the upper-case digest that clients send against the lower
            // case of md5Hex; e.g. action A, method m and tid 3 must carry the MD5 of "Am3". A
            // missing sid always fails.
            if (sid == null || !sid.equalsIgnoreCase(DigestUtils.md5Hex(action + methodName + tidText))) {
                throw new RemotingSupportServiceException(Lang.get("direct.router.invalid.sid", action, methodName));
            }
            RemotingMethod remotingMethod = remotingSupportService.getMetadata(action, methodName);
            Method method = remotingMethod.getMethod();
            // Built before the request is logged, so uploads are already stored as temporary files
            // even if dispatch later fails.
            Object[] parameters = createParameters(call.get("data"), method, uploads, callMetadata);
            if (debugMode && logApiRequestsInDebugMode) {
                alerter.l7info("direct.router.request", callerAddress, action, methodName, String.valueOf(call.get("data")));
            }

            Object result = remotingSupportService.dispatch(action, method, parameters);

            // A method marked to skip the response write gets no JSON answer, but a returned File
            // is still sent, or refused below.
            if (remotingMethod.isSkipResponseWrite() && !(result instanceof File)) {
                return null;
            }
            if (result instanceof File) {
                if (single) {
                    sendFile((File) result, remotingMethod.isDeleteFile(), callMetadata, request, response);
                    return null;
                }
                // A batch cannot carry a file, so the file is released first, and deleted if the
                // method asks. The call then fails with an exception answer.
                completeFile((File) result, false, remotingMethod.isDeleteFile());
                throw new RemotingSupportServiceException(Lang.get("direct.router.file.in.batch", action, methodName));
            }

            answer.addProperty("type", "rpc");
            answer.add("result", getGson().toJsonTree(result));
            if (debugMode && logApiRequestsInDebugMode) {
                alerter.l7info("direct.router.response", callerAddress, action, methodName, String.valueOf(answer.get("result")));
            }
            return answer;
        } catch (Throwable t) {
            alerter.l7warn("direct.router.call.failed", callerAddress, action, methodName, Utils.getDescription(t));
            answer.addProperty("type", "exception");
            answer.addProperty("message", Utils.getMessage(t));
            answer.addProperty("where", t.getClass().getName());
            return answer;
        } finally {
            CallContext.setCallMetadata(null);
        }
    }

    /**
     * One argument per parameter of the method, read in order from data. A File parameter takes
     * the next uploaded file and a File[] parameter all remaining ones; uploads are stored as
     * temporary files that then belong to the called method.
     */
    private Object[] createParameters(JsonElement data, Method method, List<MultipartFile> uploads, CallMetadata callMetadata) throws IOException {
        Gson gson = getGson();
        TemporaryUtilDto temporaryDto = ExtDirectWebUtils.getTemporaryDto(data);
        Class<?>[] signature = method.getParameterTypes();
        Type[] genericSignature = method.getGenericParameterTypes();
        // JSON posts pass no uploads, so File parameters get null and File[] parameters an empty
        // array.
        Iterator<MultipartFile> files = uploads == null ? null : uploads.iterator();
        List<UploadFileInfo> uploadInfos = new ArrayList<>();
        if (uploads != null) {
            for (MultipartFile upload : uploads) {
                uploadInfos.add(new MultipartUploadFileInfo(upload));
            }
        }
        // Set even when there are no uploads, which gives the called method an empty list.
        callMetadata.setOriginalFiles(uploadInfos);

        Object[] parameters = new Object[signature.length];
        // Advances only for non-file parameters; e.g. for (String s, File f, int n) with data
        // ["a", 3], s reads index 0, f takes the first upload and n reads index 1.
        int inputReadPoint = 0;
        for (int i = 0; i < signature.length; i++) {
            if (File.class.equals(signature[i])) {
                parameters[i] = files != null && files.hasNext() ? storeUpload(files.next(), callMetadata) : null;
            } else if (File[].class.equals(signature[i])) {
                List<File> stored = new ArrayList<>();
                // Drains every remaining upload, so a later File parameter receives null.
                while (files != null && files.hasNext()) {
                    stored.add(storeUpload(files.next(), callMetadata));
                }
                parameters[i] = stored.toArray(new File[0]);
            } else if (temporaryDto.isJsonArrayInput() || temporaryDto.isJsonObjectInput()) {
                parameters[i] = ExtDirectWebUtils.extractJsonInput(temporaryDto.isJsonArrayInput(), temporaryDto.getParameterCount(), inputReadPoint++,
                        data, genericSignature[i], gson);
            } else if (temporaryDto.getArrayStr() != null) {
                parameters[i] = ExtDirectWebUtils.extractStringInput(temporaryDto.getArrayStr(), inputReadPoint++, genericSignature[i], gson);
            }
        }
        // Parameters that no branch filled, such as non-file ones when data has no usable shape,
        // stay null.
        return parameters;
    }

    private File storeUpload(MultipartFile upload, CallMetadata callMetadata) throws IOException {
        // The upload is copied into a new temporary file, and the original name is recorded
        // against that file so the called method can recover it from CallMetadata.
        File file = MessageUtils.createTemporaryFileForFilePart();
        try (InputStream in = upload.getInputStream()) {
            FileUtils.copyInputStreamToFile(in, file);
        }
        callMetadata.addOriginalFileName(file, upload.getOriginalFilename());
        return file;
    }

    private void sendFile(File file, boolean deleteFile, CallMetadata callMetadata, WrappedHttpRequestImpl request, WrappedHttpResponseImpl response)
            throws IOException {
        boolean success = false;
        try {
            // A name set on CallMetadata by the called method overrides the temporary file's own
            // name.
            String fileName = callMetadata.getResponseCustomFileName() != null ? callMetadata.getResponseCustomFileName() : file.getName();
            ExtDirectWebUtils.prepareFileResponse(response, request, fileName, null);
            response.setContentLengthLong(file.length());
            FileUtils.copyFile(file, response.getOutputStream());
            // success becomes true only after the whole file was copied; the finally then
            // completes the file either way, deleting it if configured.
            success = true;
        } finally {
            completeFile(file, success, deleteFile);
        }
    }

    /**
     * Deletes the file when asked to, then tells a {@link FileResponse} the transfer is over.
     */
    private static void completeFile(File file, boolean success, boolean deleteFile) {
        // deleted is false when deletion was not asked for or failed; e.g. deleteFile true with a
        // successful delete calls complete(success, true).
        boolean deleted = deleteFile && FileUtils.deleteQuietly(file);
        if (file instanceof FileResponse) {
            ((FileResponse) file).complete(success, deleted);
        }
    }

    private Gson getGson() {
        if (gson == null) {
            gson = ExtDirectUtils.createGson(remotingSupportService.getTypeAdaptors());
        }
        return gson;
    }

    /**
     * A missing member and JSON null both read as null.
     */
    private static String getString(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /**
     * Exposes a Spring MultipartFile as UploadFileInfo; the field name is the form field the file
     * was posted under.
     */
    private static class MultipartUploadFileInfo implements UploadFileInfo {
        private final MultipartFile file;

        MultipartUploadFileInfo(MultipartFile file) {
            this.file = file;
        }

        @Override
        public String getOriginalFilename() {
            return file.getOriginalFilename();
        }

        @Override
        public InputStream getStream() throws IOException {
            return file.getInputStream();
        }

        @Override
        public String getFileUploadFieldName() {
            return file.getName();
        }
    }
}
