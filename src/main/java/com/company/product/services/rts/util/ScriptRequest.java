/*
 * Base class for requests that are built from a RecoveryScript's parameter list and sent as JSON.
 * Subclasses read values through the protected parsers. Each parser walks script.getParameters()
 * in order and strips one leading and one trailing double quote from each entry. It then matches a
 * marker: by prefix in getParameter and parseUser, and by exact entry in parseList and parseMap.
 * The parsers dereference script, so a request built with the file-name constructor needs
 * setScript before any parsing. toJson writes the instance through one shared mapper, and members
 * marked @JsonIgnore stay out of the output.
 */
package com.company.product.services.rts.util;

import com.company.product.api.services.recovery.data.CommonException;
import com.company.product.api.services.recovery.data.ExceptionCode;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

public abstract class ScriptRequest {

    private String sid;
    private String fileName;
    private RecoveryScript script;
    /**
     * Shared by every instance and configured once in the static block. Unknown properties are
     * ignored when reading, and dates use a millisecond pattern in the JVM default zone.
     * Null-valued properties are left out, so an unset sid does not appear in the JSON.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    static {
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.setTimeZone(TimeZone.getDefault());
    }

    public ScriptRequest(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The script must be non-null, because its request file name is read before the field is
     * assigned.
     */
    public ScriptRequest(RecoveryScript script) {
        this(script.getRequestFileName());
        this.script = script;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    @JsonIgnore
    public String getFileName() {
        return fileName;
    }

    @JsonIgnore
    public RecoveryScript getScript() {
        return script;
    }

    @JsonIgnore
    public void setScript(RecoveryScript script) {
        this.script = script;
    }


    @JsonIgnore
    public String toJson() {
        try {
            // Serializes the runtime subclass, so its own getters appear next to sid. A Jackson
            // failure is rethrown unchecked as CommonException with the DEFAULT code.
            String res = mapper.writeValueAsString(this);
            return res;
        } catch (JsonProcessingException ex) {
            throw new CommonException(ExceptionCode.DEFAULT, ex);
        }
    }

    /**
     * Returns the remainder of the first cleaned entry that starts with key, or null if no entry
     * does. For example, key --path= and the quoted entry "--path=/data" are cleaned to
     * --path=/data, which returns /data.
     */
    @JsonIgnore
    protected String getParameter(String key) {
        for (String param : script.getParameters()) {
            int beginIndex = 0;
            int endIndex = param.length();
            if (param.startsWith("\"")) {
                beginIndex++;
            }
            if (param.endsWith("\"")) {
                endIndex--;
            }
            // Each end is checked separately, so an entry quoted on one side only loses just that
            // one quote.
            param = param.substring(beginIndex, endIndex);
            if (param.startsWith(key)) {
                return param.substring(key.length());
            }
        }
        return null;
    }

    @JsonIgnore
    protected User parseUser(String previous) {
        User user = new User();
        Iterator<String> iterator = script.getParameters().iterator();
        while (iterator.hasNext()) {
            String param = iterator.next();
            int beginIndex = 0;
            int endIndex = param.length();
            if (param.startsWith("\"")) {
                beginIndex++;
            }
            if (param.endsWith("\"")) {
                endIndex--;
            }
            param = param.substring(beginIndex, endIndex);
            if (param.startsWith(previous)) {
                user.setUsername(iterator.next());
                user.setPassword(iterator.next());
                break;
            }
        }
        return user;
    }

    @JsonIgnore
    protected List<String> parseList(String from) {
        return parseList(from, null);
    }

    /**
     * Collects cleaned entries after the first one equal to from and stops before one equal to to;
     * with to null it collects to the end. For entries -a, x, y, -b, z, the call with from -a and
     * to -b gives [x, y]. If from is absent, the list is empty.
     */
    @JsonIgnore
    protected List<String> parseList(String from, String to) {
        List<String> results = new ArrayList<>();
        boolean detected = false;
        for (String param : script.getParameters()) {
            int beginIndex = 0;
            int endIndex = param.length();
            if (param.startsWith("\"")) {
                beginIndex++;
            }
            if (param.endsWith("\"")) {
                endIndex--;
            }
            param = param.substring(beginIndex, endIndex);
            if (!detected) {
                detected = param.equals(from);
            } else if (!Objects.nonNull(to) || !param.equals(to)) {
                results.add(param);
            } else {
                break;
            }
        }
        return results;
    }

    @JsonIgnore
    protected List<Map<String, String>> parseMap(String data) {
        List<Map<String, String>> results = new ArrayList<>();
        boolean detected = false;
        for (String param : script.getParameters()) {
            int beginIndex = 0;
            int endIndex = param.length();
            if (param.startsWith("\"")) {
                beginIndex++;
            }
            if (param.endsWith("\"")) {
                endIndex--;
            }
            param = param.substring(beginIndex, endIndex);
            if (!detected) {
                detected = param.equals(data);
            } else {
                Map<String, String> map = new HashMap<>();
                if (!param.contains("=")) {
                    break;
                }
                String[] split = param.split("=", -1);
                map.put("key", split[0]);
                map.put("value", split[1]);
                results.add(map);
            }
        }
        return results;
    }

    /**
     * Credential pair filled positionally by parseUser.
     */
    public static class User {

        private String username;
        private String password;

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

    }

}
