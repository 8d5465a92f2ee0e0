/*
 * Recovery request that carries the recovery type, overwrite mode, file list, disk mapping and
 * mounted partitions, or a custom location and path with encoded credentials. Its setters return
 * this for chaining, and setDebug and setLogFile are narrowed to this type for the same reason.
 */
package com.company.product.services.rts.file.recovery;

import com.company.product.api.plugin.misc.Credential;
import com.company.product.services.rts.rts.core.recovery.ScriptRequest;

import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class RecoveryScriptRequest extends ScriptRequest {

    private String recoveryType;
    private String overwriteBehaviour;

    /**
     * Filled for every request; mounted and mapping are set only for ORIGINAL recovery, and
     * location, path and credentials only for CUSTOM.
     */
    private List<String> files;
    private List<String> mounted;
    private List<String> mapping;

    private String location;
    private String path;
    /**
     * Holds Base64 text, not a Credential object; it is produced only by setCredentials.
     */
    private String credentials;

    public String getRecoveryType() {
        return recoveryType;
    }

    public RecoveryScriptRequest setRecoveryType(String recoveryType) {
        this.recoveryType = recoveryType;
        return this;
    }

    public String getOverwriteBehaviour() {
        return overwriteBehaviour;
    }

    public RecoveryScriptRequest setOverwriteBehaviour(String overwriteBehaviour) {
        this.overwriteBehaviour = overwriteBehaviour;
        return this;
    }

    public List<String> getMounted() {
        return mounted;
    }

    public RecoveryScriptRequest setMounted(List<String> mounted) {
        this.mounted = mounted;
        return this;
    }

    public List<String> getMapping() {
        return mapping;
    }

    public RecoveryScriptRequest setMapping(List<String> mapping) {
        this.mapping = mapping;
        return this;
    }

    public List<String> getFiles() {
        return files;
    }

    public RecoveryScriptRequest setFiles(List<String> files) {
        this.files = files;
        return this;
    }

    public String getLocation() {
        return location;
    }

    public RecoveryScriptRequest setLocation(String location) {
        this.location = location;
        return this;
    }

    public String getPath() {
        return path;
    }

    public RecoveryScriptRequest setPath(String path) {
        this.path = path;
        return this;
    }

    public String getCredentials() {
        return credentials;
    }

    public RecoveryScriptRequest setCredentials(Credential credentials) {
        this.credentials = convertToBase64(credentials.getUsername().replace('\\', '/'), credentials.getPassword());
        return this;
    }

    @Override
    public RecoveryScriptRequest setDebug(boolean debug) {
        return (RecoveryScriptRequest) super.setDebug(debug);
    }

    @Override
    public RecoveryScriptRequest setLogFile(String logFile) {
        return (RecoveryScriptRequest) super.setLogFile(logFile);
    }

    /**
     * Builds {"user":"...","key":"..."} from the escaped username and password, then
     * Base64-encodes that text with Apache Commons Codec and returns the result as a String.
     */
    private String convertToBase64(String username, String password) {
        StringBuilder sb = new StringBuilder()
                .append("{\"user\":\"").append(escapeSpecialChars(username)).append("\",")
                .append("\"key\":\"").append(escapeSpecialChars(password)).append("\"}");
        byte[] bytesEncoded = Base64.encodeBase64(sb.toString().getBytes());
        return new String(bytesEncoded);
    }
}
