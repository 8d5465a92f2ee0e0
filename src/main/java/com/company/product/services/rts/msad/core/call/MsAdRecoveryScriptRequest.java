/*
 * Script request for a recovery run that carries the method, overwrite mode, password mode, item
 * list, location, target path and mount port as plain values, plus credentials. setCredentials is
 * the only writer of the credentials field, and it turns a Credential into Base64 text of a small
 * JSON object, which getCredentials returns.
 */
package com.company.product.services.rts.msad.core.call;

import com.company.product.api.plugin.misc.Credential;
import com.company.product.services.rts.rts.core.recovery.ScriptRequest;

import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class MsAdRecoveryScriptRequest extends ScriptRequest {
    private String method;
    /**
     * Overwrite behaviour, password mode and location are free strings here, and nothing restricts
     * them to a set of values.
     */
    private String overwriteBehaviour;
    private String userPassword;
    private List<String> items;
    private String location;
    private String credentials;
    private String targetPath;
    private int mountPort;

    public String getMethod() {
        return method;
    }

    public MsAdRecoveryScriptRequest setMethod(String method) {
        this.method = method;
        return this;
    }

    public String getOverwriteBehaviour() {
        return overwriteBehaviour;
    }

    public MsAdRecoveryScriptRequest setOverwriteBehaviour(String overwriteBehaviour) {
        this.overwriteBehaviour = overwriteBehaviour;
        return this;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public MsAdRecoveryScriptRequest setUserPassword(String userPassword) {
        this.userPassword = userPassword;
        return this;
    }

    public List<String> getItems() {
        return items;
    }

    public MsAdRecoveryScriptRequest setItems(List<String> items) {
        this.items = items;
        return this;
    }

    public String getLocation() {
        return location;
    }

    public MsAdRecoveryScriptRequest setLocation(String location) {
        this.location = location;
        return this;
    }

    public String getCredentials() {
        return credentials;
    }

    /**
     * Reads the username and password at call time, so later changes to the Credential are not
     * reflected; a null credential throws NullPointerException.
     */
    public MsAdRecoveryScriptRequest setCredentials(Credential credential) {
        this.credentials = convertToBase64(credential.getUsername(), credential.getPassword());
        return this;
    }

    public String getTargetPath() {
        return targetPath;
    }

    /**
     * Unlike the other setters this one returns void, so it cannot be placed in the middle of a
     * chain.
     */
    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    @Override
    public MsAdRecoveryScriptRequest setDebug(boolean debug) {
        return (MsAdRecoveryScriptRequest) super.setDebug(debug);
    }

    @Override
    public MsAdRecoveryScriptRequest setLogFile(String logFile) {
        return (MsAdRecoveryScriptRequest) super.setLogFile(logFile);
    }

    /**
     * Builds {"user":"<username>","key":"<password>"} with both values passed through
     * escapeSpecialChars, then Base64-encodes its bytes. For user admin and password pw, if
     * escaping leaves them unchanged, the text that gets encoded is {"user":"admin","key":"pw"}.
     */
    private String convertToBase64(String username, String password) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"user\":\"").append(escapeSpecialChars(username)).append("\",\"key\":\"").append(escapeSpecialChars(password)).append("\"}");
        byte[] bytesEncoded = Base64.encodeBase64(sb.toString().getBytes());
        return new String(bytesEncoded);
    }

    /**
     * This mountPort is the class's own field, because the class extends ScriptRequest directly
     * rather than MsAdScriptRequest.
     */
    public MsAdRecoveryScriptRequest setMountPort(int port) {
        mountPort = port;
        return this;
    }

    public int getMountPort() {
        return mountPort;
    }
}
