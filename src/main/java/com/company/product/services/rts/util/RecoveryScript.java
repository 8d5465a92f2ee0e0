/*
 * Describes a script to run on a remote host. It holds the name and local file, the command line,
 * an ordered parameter list, and the names of the protocol, response, request and stop files
 * passed to the script. createWithFileParams adds key=value parameters that point each of these
 * files into the target folder, plus a Debug flag taken from the transporter's logging level, and
 * sets the command line to that folder plus the script name. createWithFileParamsJson also passes
 * the request file and marks the script as taking a JSON request. toString masks the parameters
 * marked for exclusion.
 */
package com.company.product.services.rts.util;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.nakivo.nbr.controller.backup.virtualmount.VirtualMountSessionImpl;
import com.nakivo.nbr.controller.remote.Transporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RecoveryScript
{
   /**
    * Keys for the key=value entries the factories add, each pointing a file name into the target
    * folder.
    */
   private static final String PROTOCOL_FILE_PROPERTY_NAME = "ProtocolFileName";
   private static final String RESPONSE_FILE_PROPERTY_NAME = "ResponseFileName";
   private static final String REQUEST_FILE_PROPERTY_NAME = "RequestFileName";
   private static final String STOP_FILE_PROPERTY_NAME = "StopFileName";

   private static final String DEFAULT_PROTOCOL_FILE_NAME = "protocol.log";
   private static final String DEFAULT_RESPONSE_FILE_NAME = "response.json";
   private static final String DEFAULT_REQUEST_FILE_NAME = "request.json";
   private static final String DEFAULT_STOP_FILE_NAME = "stop.signal";

   private String name;
   private String commandLine;

   /**
    * parameters is the full ordered argument list. requiredParameters holds the key=value entries,
    * which are also in parameters, and excluded holds the entries to mask in toString. All three
    * are created on first access.
    */
   private List<String> parameters;
   private List<String> requiredParameters;
   private List<String> excluded;

   /**
    * The factories read these names through the getters while adding parameters, so changing a
    * name afterwards does not change the parameters already added.
    */
   private String protocolFileName = DEFAULT_PROTOCOL_FILE_NAME;
   private String responseFileName = DEFAULT_RESPONSE_FILE_NAME;
   private String requestFileName = DEFAULT_REQUEST_FILE_NAME;
   private String stopFileName = DEFAULT_STOP_FILE_NAME;

   /**
    * Set only by the File constructor, and so by the factories; the String constructors leave it
    * null.
    */
   private File file;
   private boolean jsonRequest = false;

   public RecoveryScript()
   {
      this( "" );
   }

   /**
    * The name is the file's last path element, so new File("scripts/a.ps1") gives the name a.ps1.
    */
   public RecoveryScript( File file )
   {
      this( file.getName() );
      this.file = file;
   }

   @Deprecated
   public RecoveryScript( String name )
   {
      setName( name );
   }

   /**
    * resultLog becomes the protocol file name and errorLog becomes the response file name.
    */
   @Deprecated
   public RecoveryScript( String name, String resultLog, String errorLog )
   {
      setName( name );
      setResultLogName( resultLog );
      setErrorLogName( errorLog );
   }

   public String getName()
   {
      return name;
   }

   public void setName( String name )
   {
      this.name = name;
   }

   public List<String> getParameters()
   {
      if( parameters == null )
      {
         parameters = new ArrayList<>();
      }

      return parameters;
   }

   public String[] getParametersForScript()
   {
      return getParameters().toArray( new String[0] );
   }

   public void addParameter( String parameter )
   {
      getParameters().add( parameter );
   }

   public List<String> getRequiredParameters()
   {
      if( requiredParameters == null )
      {
         requiredParameters = new ArrayList<>();
      }

      return requiredParameters;
   }

   /**
    * Formats the pair as key=value, so ("Debug", "true") gives Debug=true, and adds the same
    * string to both lists; String.format writes a null value as the text null.
    */
   public void addRequiredParameter( String key, String value )
   {
      String parameter =  String.format( "%s=%s", key, value );

      getRequiredParameters().add( parameter );
      getParameters().add( parameter );
   }

   /**
    * Exclusion is matched by string equality in toString, so any other parameter with the same
    * text is masked too.
    */
   public void addParameter( String parameter, boolean excludeFromLog )
   {
      addParameter( parameter );

      if( excludeFromLog )
      {
         getExcluded().add( parameter );
      }
   }

   /**
    * Quotes are added before storing, so the excluded list keeps the quoted form that toString
    * compares against.
    */
   public void addEscapedParameter( String parameter )
   {
      addParameter( '"' + parameter + '"' );
   }

   public void addEscapedParameter( String parameter, boolean excludeFromLog )
   {
      addParameter( '"' + parameter + '"', excludeFromLog );
   }

   /**
    * There is no separate flag: a script counts as executable exactly when a command line has been
    * set, as the factories do.
    */
   public boolean isExecute()
   {
      return commandLine != null;
   }

   public String getProtocolFileName()
   {
      return protocolFileName;
   }

   public void setProtocolFileName( String protocolFileName )
   {
      this.protocolFileName = protocolFileName;
   }

   @Deprecated
   public String getResultLogName()
   {
      return getProtocolFileName();
   }

   public void setResultLogName( String resultLogName )
   {
      setProtocolFileName( resultLogName );
   }

   public String getResponseFileName()
   {
      return responseFileName;
   }

   public void setResponseFileName( String responseFileName )
   {
      this.responseFileName = responseFileName;
   }

   @Deprecated
   public String getErrorLogName()
   {
      return getResponseFileName();
   }

   @Deprecated
   public void setErrorLogName( String errorLogName )
   {
      setResponseFileName( errorLogName );
   }

   public String getRequestFileName()
   {
      return requestFileName;
   }

   public void setRequestFileName( String requestFileName )
   {
      this.requestFileName = requestFileName;
   }

   public String getStopFileName()
   {
      return stopFileName;
   }

   public void setStopFileName( String stopFileName )
   {
      this.stopFileName = stopFileName;
   }

   public String getCommandLine()
   {
      return commandLine;
   }

   public void setCommandLine( String commandLine )
   {
      this.commandLine = commandLine;
   }

   private List<String> getExcluded()
   {
      if( excluded == null )
      {
         excluded = new ArrayList<>();
      }

      return excluded;
   }

   public File getFile()
   {
      return file;
   }

   public boolean isJsonRequest()
   {
      return jsonRequest;
   }

   public void setJsonRequest( boolean jsonRequest )
   {
      this.jsonRequest = jsonRequest;
   }

   @Override
   public String toString()
   {
      return toString(true);
   }

   public String toString( boolean exclude )
   {
      StringBuilder parameters = new StringBuilder();
      int i = 0;
      parameters.append( '[' );
      for( String parameter : getParameters() )
      {
         if( exclude && getExcluded().contains( parameter ) )
         {
            parameter = RenderingUtils.obfuscatePassword( parameter );
         }
         // The counter is zero only for the first entry, so only that entry gets no leading comma.
         parameters.append( i++ == 0 ? "" : Character.valueOf( ',' ) )
               .append( '"' ).append( parameter ).append( '"' );
      }
      parameters.append( ']' );

      return "RecoveryScript{" + "name='" + name + '\'' +
            ", file=" + file +
            ", parameters=" + parameters.toString() +
            ", isExecute=" + isExecute() +
            ", protocolFileName='" + protocolFileName + '\'' +
            ", responseFileName='" + responseFileName + '\'' +
            ", stopFileName='" + stopFileName + '\'' +
            '}';
   }

   /**
    * Wraps the path in a File without touching the file system; the result has no command line, so
    * isExecute is false.
    */
   public static RecoveryScript create( String resourceFilePath )
   {
      File file = new File( resourceFilePath );
      return new RecoveryScript( file );
   }

   /**
    * Adds RequestFileName after the four entries from createWithFileParams, so with the folder
    * C:\s\ the last parameter is RequestFileName=C:\s\request.json.
    */
   public static RecoveryScript createWithFileParamsJson( String resourceFilePath,
                                                          String targetScriptFolder,
                                                          AgentSessionContext agentSessionContext )
   {
      RecoveryScript script = createWithFileParams( resourceFilePath, targetScriptFolder, agentSessionContext );
      script.addRequiredParameter( REQUEST_FILE_PROPERTY_NAME,
            targetScriptFolder + script.getRequestFileName() );
      script.setJsonRequest( true );

      return script;
   }

   /**
    * Parameters are added in a fixed order: ProtocolFileName, ResponseFileName, StopFileName, then
    * Debug. The folder is joined by plain concatenation, so no separator is inserted.
    */
   private static RecoveryScript createWithFileParams( String resourceFilePath,
                                                       String targetScriptFolder,
                                                       AgentSessionContext agentSessionContext )
   {
      RecoveryScript script = create( resourceFilePath );
      script.addRequiredParameter( PROTOCOL_FILE_PROPERTY_NAME,
            targetScriptFolder + script.getProtocolFileName() );
      script.addRequiredParameter( RESPONSE_FILE_PROPERTY_NAME,
            targetScriptFolder + script.getResponseFileName() );
      script.addRequiredParameter( STOP_FILE_PROPERTY_NAME,
            targetScriptFolder + script.getStopFileName() );
      script.addRequiredParameter( "Debug",
            getDebugFlagStringRepresentationFromAgentSessionContext( agentSessionContext ) );
      // For the folder C:\s\ and a script named a.ps1, the command line is C:\s\a.ps1.
      script.setCommandLine( targetScriptFolder + script.getName() );

      return script;
   }

   /**
    * Walks from the context to the mount session, the transporter and its host info. Any null
    * link, or a session that is not a VirtualMountSessionImpl, yields "false", and only the DEBUG
    * logging level yields "true". The context argument itself must not be null.
    */
   private static String getDebugFlagStringRepresentationFromAgentSessionContext( AgentSessionContext agentSessionContext )
   {
      boolean result = false;
      VirtualMountSessionContext virtualMountSessionContext = agentSessionContext.getVirtualMountSessionContext();
      if( Objects.nonNull( virtualMountSessionContext ) )
      {
         VirtualMountSession virtualMountSession = virtualMountSessionContext.getVirtualMountSession();
         if( Objects.nonNull( virtualMountSession ) && virtualMountSession instanceof VirtualMountSessionImpl )
         {
            Transporter transporter = ((VirtualMountSessionImpl) virtualMountSession).getSource();
            if( Objects.nonNull( transporter ) )
            {
               TransporterHostInfo transporterHostInfo = transporter.getInfo();
               if( Objects.nonNull( transporterHostInfo ) )
               {
                  TransporterConstants.LOGGING_LEVEL loggingLevel = transporterHostInfo.getLoggingLevel();
                  result = loggingLevel == TransporterConstants.LOGGING_LEVEL.DEBUG;
               }
            }
         }
      }
      return Boolean.toString( result );
   }
}
