/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.services;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.shell.ExecuteResponse;
import intel.management.wsman.core.system.WsmanConnection;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs a command in a WinRM cmd shell on the host: create the shell, start the command, receive its output until
 * it is done, delete the shell.
 */
public class RemoteShellService {

    private static final String SHELL_URI = "http://schemas.microsoft.com/wbem/wsman/1/windows/shell/cmd";
    private static final String NS_SHELL = "http://schemas.microsoft.com/wbem/wsman/1/windows/shell";
    private static final String TRANSFER = "http://schemas.xmlsoap.org/ws/2004/09/transfer/";

    private final HypervService service;

    public RemoteShellService(HypervService service) {
        this.service = service;
    }

    public ExecuteResponse execute(String command) throws HypervException {
        WsmanConnection connection = service.getConnection();
        String options = "<w:OptionSet><w:Option Name=\"WINRS_NOPROFILE\">TRUE</w:Option><w:Option Name=\"WINRS_CODEPAGE\">65001</w:Option></w:OptionSet>";
        Document created = connection.send(SHELL_URI, TRANSFER + "Create", null,
                "<rsp:Shell xmlns:rsp=\"" + NS_SHELL + "\"><rsp:InputStreams>stdin</rsp:InputStreams><rsp:OutputStreams>stdout stderr</rsp:OutputStreams></rsp:Shell>", options);
        Element shellIdElement = WsmanConnection.findFirst(created.getDocumentElement(), "ShellId");
        if (shellIdElement == null) {
            shellIdElement = WsmanConnection.findFirst(created.getDocumentElement(), "Selector");
        }
        Map<String, String> shell = Collections.singletonMap("ShellId", shellIdElement.getTextContent());
        try {
            Document started = connection.send(SHELL_URI, NS_SHELL + "/Command", shell,
                    "<rsp:CommandLine xmlns:rsp=\"" + NS_SHELL + "\"><rsp:Command>" + WsmanConnection.escape(command) + "</rsp:Command></rsp:CommandLine>");
            String commandId = WsmanConnection.findFirst(started.getDocumentElement(), "CommandId").getTextContent();
            StringBuilder output = new StringBuilder();
            Integer exitCode = null;
            while (exitCode == null) {
                Document received = connection.send(SHELL_URI, NS_SHELL + "/Receive", shell,
                        "<rsp:Receive xmlns:rsp=\"" + NS_SHELL + "\"><rsp:DesiredStream CommandId=\"" + commandId + "\">stdout stderr</rsp:DesiredStream></rsp:Receive>");
                NodeList streams = received.getElementsByTagNameNS(NS_SHELL, "Stream");
                for (int i = 0; i < streams.getLength(); i++) {
                    String data = streams.item(i).getTextContent();
                    if (data != null && !data.isEmpty()) {
                        output.append(new String(Base64.getDecoder().decode(data.trim()), StandardCharsets.UTF_8));
                    }
                }
                Element state = WsmanConnection.findFirst(received.getDocumentElement(), "CommandState");
                if (state != null && state.getAttribute("State").endsWith("/Done")) {
                    Element code = WsmanConnection.findFirst(state, "ExitCode");
                    exitCode = code == null ? 0 : Integer.parseInt(code.getTextContent().trim());
                }
            }
            return new ExecuteResponse(exitCode, output.toString());
        } finally {
            connection.send(SHELL_URI, TRANSFER + "Delete", shell, "");
        }
    }
}
