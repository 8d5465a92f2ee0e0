/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.model.shell;

/**
 * The result of a command run in a remote shell: exit code and the standard output and error, joined.
 */
public class ExecuteResponse {

    private final int exitCode;
    private final String output;

    public ExecuteResponse(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    public boolean isSuccess() {
        return exitCode == 0;
    }

    public int getExitCode() {
        return exitCode;
    }

    public String getOutput() {
        return output;
    }

    @Override
    public String toString() {
        return "exitCode=" + exitCode + ", output=" + output;
    }
}
