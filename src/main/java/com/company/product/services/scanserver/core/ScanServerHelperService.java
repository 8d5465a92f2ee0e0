/*
 * Checks whether a configured antivirus is running on the host behind an agent session. The public
 * testAntivirusAvailable gets the session context from the ephemeral store and loads the antivirus
 * list from a JSON classpath resource. It then runs a service-listing command through the Windows
 * or Linux agent and matches each output line against the configured service names. A match
 * returns a successful response carrying that AntivirusInfo. Failures surface as
 * ScanServerServiceException with a REASON where one applies.
 */
package com.company.product.services.scanserver.core;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.scanserver.ScanServerServiceConstants;
import com.company.product.services.scanserver.core.call.AntivirusInfo;
import com.company.product.services.scanserver.core.call.TestAntivirusAvailableResponse;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring builds this bean through the constructor, whose qualifiers pick the Windows and Linux
 * AgentService beans.
 */
@Service
public class ScanServerHelperService {
  
  @Qualifier( "WindowsAgentService" )
  private final AgentService windowsAgentService;
  @Qualifier( "LinuxAgentService" )
  private final AgentService linuxAgentService;
  private final EphemeralDataService ephemeralDataService;

  /**
   * Lists services and keeps only the SERVICE_NAME lines of the output.
   */
  private final static String QUERY_RUNNING_SERVICES_WINDOWS_COMMAND = "sc query | findstr SERVICE_NAME";
  /**
   * Setting PAGER to cat makes systemctl print its list straight to the output instead of through
   * a pager.
   */
  private final static String QUERY_RUNNING_SERVICES_LINUX_COMMAND = "export PAGER=cat && systemctl --type=service --state=active";
  
  /**
   * Name of the top-level JSON array in the configuration resource that holds the antivirus
   * entries.
   */
  private final static String ANTIVIRUS_INFOS_KEY = "AntivirusInfos";
  
  public TestAntivirusAvailableResponse testAntivirusAvailable( String sessionUuid ) throws ScanServerServiceException {
    // The session context is looked up by session uuid in the "ITEM_RECOVERY_SERVICE" bucket of
    // the ephemeral store. It supplies both the platform and the host to run the command on.
    AgentSessionContext context = (AgentSessionContext) ephemeralDataService.get( "ITEM_RECOVERY_SERVICE", sessionUuid );
    boolean isWindows = context.isWindows();
    try {
      List<AntivirusInfo> antivirusInfos = getAntiVirusInfoList();
      // A null antivirus list produces an unsuccessful response with a localized reason instead of
      // an exception.
      return antivirusInfos == null ?
        new TestAntivirusAvailableResponse().setSuccess( false ).setReason( Lang.get( "services.scanserver.error.av.not.found" ) ).setAgentSessionUuid( sessionUuid ) :
        testAntivirusAvailable( context.getHostInfo(), isWindows, antivirusInfos ).setAgentSessionUuid( sessionUuid );
    } catch( Throwable t ) {
      // Whatever the failure, a host info that has no key turns the error into
      // MASTER_PASSWORD_REQUIRED, replacing even ANTIVIRUS_NOT_RUN. Otherwise a
      // ScanServerServiceException is rethrown as is and any other Throwable is wrapped.
      if( context.getHostInfo() != null && context.getHostInfo().getKey() == null )
        throw new ScanServerServiceException( ScanServerServiceConstants.REASON.MASTER_PASSWORD_REQUIRED );
      throw t instanceof ScanServerServiceException ? (ScanServerServiceException) t : new ScanServerServiceException( t );
    }
  }
  
  private List<AntivirusInfo> getAntiVirusInfoList() throws ScanServerServiceException {
    try {
      // One Gson instance, built from the defaults plus disabled HTML escaping, reads the
      // configuration and then the typed list.
      Gson gson = new Gson().newBuilder().disableHtmlEscaping().create();
      JsonObject object = readAntivirusConfigurationJson( gson );
      // The array is written back to text and parsed again into List<AntivirusInfo> through a
      // TypeToken, which keeps the generic type. If the key is absent, getAsJsonArray returns
      // null, the toString call fails, and the catch wraps the error.
      return gson.fromJson( object.getAsJsonArray( ANTIVIRUS_INFOS_KEY ).toString(), new TypeToken<List<AntivirusInfo>>() {
      }.getType() );
    } catch( Throwable t ) {
      throw new ScanServerServiceException( t );
    }
  }
  
  private JsonObject readAntivirusConfigurationJson( Gson gson ) throws ScanServerServiceException {
    try {
      // The resource comes from the context class loader. If it is not found, getResourceAsStream
      // returns null, the reader constructor throws, and that is wrapped into
      // ScanServerServiceException.
      InputStream inputStreamObject = Thread.currentThread().getContextClassLoader().getResourceAsStream( "antivirus/antivirus-configuration.json" );
      return gson.fromJson( new InputStreamReader( inputStreamObject, StandardCharsets.UTF_8 ), JsonObject.class );
    } catch( Throwable t ) {
      throw new ScanServerServiceException( t );
    }
  }
  
  private TestAntivirusAvailableResponse testAntivirusAvailable( HostInfo hostInfo, boolean isWindows, List<AntivirusInfo> antivirusInfos ) throws AgentServiceException, ScanServerServiceException {
    TestAntivirusAvailableResponse response = new TestAntivirusAvailableResponse();
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // The platform flag picks the agent service and the matching command together, so the two
    // always fit each other.
    AgentService agentService = isWindows ? windowsAgentService : linuxAgentService;
    String command = isWindows ? QUERY_RUNNING_SERVICES_WINDOWS_COMMAND : QUERY_RUNNING_SERVICES_LINUX_COMMAND;
    // Command output is collected in the in-memory stream for parsing below. No stop listener or
    // timeout is set on the request.
    AgentExecuteCommandRequest request = new AgentExecuteCommandRequest().setHostInfo( hostInfo )
      .setScriptPath( command ).setOutputStream( stream )
      .setStopListener( null ).setTimeout( null );
    ExecuteCommandResponse executeCommandResponse = agentService.runCommand( request );
    // A null response from the agent is reported as a connection timeout.
    if( executeCommandResponse == null ) throw new ScanServerServiceException( ScanServerServiceConstants.REASON.CONNECTION_TIMEOUT );
    if( executeCommandResponse.isOk() ) {
      // Output is split on CRLF. Text with bare LF line ends stays as one element, but the
      // substring match below still finds names inside it.
      ArrayList<String> services = new ArrayList<>( Arrays.asList( stream.toString().split( "\r\n" ) ) );
      // first configured antivirus whose service shows up among the running services wins
      for( AntivirusInfo avInfo : antivirusInfos ) {
        String serviceName = avInfo.getServiceName();
        String serviceOtherName = avInfo.getServiceOtherName();
        for( String s : services ) {
          String service = s.toLowerCase();
          // The match is a case-insensitive substring test. A serviceName of "AvSvc" matches the
          // line "SERVICE_NAME: avsvc_main". The alternate name is tried only when it is not null,
          // and the order of the configuration list decides which entry wins.
          if( service.contains( serviceName.toLowerCase() ) || ( serviceOtherName != null && service.contains( serviceOtherName.toLowerCase() ) ) )
            return response.setSuccess( true ).setAntivirusInfo( avInfo );
        }
      }
    }
    // Reached when the command did not report ok or when no configured service name appeared in
    // the output.
    throw new ScanServerServiceException( ScanServerServiceConstants.REASON.ANTIVIRUS_NOT_RUN );
  }

  /**
   * The qualifiers on these parameters are what Spring uses to pick the two agent services.
   */
  public ScanServerHelperService( @Qualifier( "WindowsAgentService" ) AgentService windowsAgentService,
                                 @Qualifier( "LinuxAgentService" ) AgentService linuxAgentService,
                                 EphemeralDataService ephemeralDataService ) {
    this.windowsAgentService = windowsAgentService;
    this.linuxAgentService = linuxAgentService;
    this.ephemeralDataService = ephemeralDataService;
  }
}
