/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.system.auth;

import java.lang.reflect.Constructor;

import org.apache.http.auth.NTCredentials;
import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

/**
 * NTLM messages for the given account, produced by the NTLM engine of Apache HttpClient.
 */
public class NTLMEngineImpl implements NTLMEngine {

    private final NTLMEngine engine;

    public NTLMEngineImpl(NTCredentials credentials, boolean ntlmV2) {
        try {
            // HttpClient keeps its engine class package-private; it is reached through the public interface.
            Constructor<?> constructor = Class.forName("org.apache.http.impl.auth.NTLMEngineImpl").getDeclaredConstructor();
            constructor.setAccessible(true);
            this.engine = (NTLMEngine) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No NTLM engine in the HTTP client library", e);
        }
    }

    @Override
    public String generateType1Msg(String domain, String workstation) throws NTLMEngineException {
        return engine.generateType1Msg(domain, workstation);
    }

    @Override
    public String generateType3Msg(String username, String password, String domain, String workstation, String challenge) throws NTLMEngineException {
        return engine.generateType3Msg(username, password, domain, workstation, challenge);
    }
}
