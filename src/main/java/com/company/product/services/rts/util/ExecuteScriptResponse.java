/*
 * Holds the outcome of a script run: the protocol text, the raw JSON response and the command
 * response that carries the exit code. The constructor builds a lenient Jackson mapper and
 * replaces a null protocol with an empty string and a null response with an empty JSON object, so
 * parseResponse always has text to read. parseResponse turns the JSON into a ScriptResponse of the
 * requested payload type, then returns it or throws a CommonException chosen by the exit code.
 */
package com.company.product.services.rts.util;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.services.recovery.data.CommonException;
import com.company.product.api.services.recovery.data.ExceptionCode;
import com.company.product.api.services.recovery.data.ScriptResponse;
import com.company.product.services.i18n.Lang;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.text.SimpleDateFormat;
import java.util.Objects;
import java.util.TimeZone;

public class ExecuteScriptResponse
{
   private String protocol;
   private String response;
   private ExecuteCommandResponse commandResponse;

   /**
    * One mapper per instance: it ignores unknown properties, accepts unquoted field names and
    * control characters, reads dates in the pattern below in the default time zone, and leaves
    * nulls out when writing.
    */
   private final ObjectMapper mapper;

   public ExecuteScriptResponse( String protocol, String response, ExecuteCommandResponse commandResponse )
   {
      this.mapper = new ObjectMapper();
      this.mapper.configure( DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false );
      this.mapper.setDateFormat( new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" ) );
      this.mapper.configure( JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true );
      this.mapper.configure( JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true );
      this.mapper.setSerializationInclusion( JsonInclude.Include.NON_NULL );
      this.mapper.setTimeZone( TimeZone.getDefault() );
      if( Objects.isNull( protocol ) )
      {
         protocol = "";
      }
      this.protocol = protocol;
      if( Objects.isNull( response ) )
      {
         response = "{}";
      }
      this.response = response;
      this.commandResponse = commandResponse;
   }

   public String getProtocol()
   {
      return protocol;
   }

   public String getResponse()
   {
      return response;
   }

   /**
    * Deprecated alias for getProtocol; getLog2 likewise returns getResponse.
    */
   @Deprecated
   public String getLog()
   {
      return getProtocol();
   }

   @Deprecated
   public String getLog2()
   {
      return getResponse();
   }

   public ExecuteCommandResponse getCommandResponse()
   {
      return commandResponse;
   }

   public <T> ScriptResponse<T> parseResponse( Class<T> clazz )
   {
      // Only a leading byte order mark triggers this, but replace then removes every such
      // character in the text and updates the field, so later calls parse the cleaned text.
      if( response.startsWith( "\uFEFF" ) )
      {
         response = response.replace( "\uFEFF", "" );
      }

      ScriptResponse<T> result;
      try
      {
         Class<ScriptResponse> baseClass = ScriptResponse.class;
         TypeFactory factory = mapper.getTypeFactory();
         // Builds the generic type ScriptResponse of clazz, so the type parameter is bound to
         // clazz instead of being read as untyped JSON.
         JavaType javaType = factory.constructParametrizedType( baseClass, baseClass, clazz );
         result = mapper.readValue( response, javaType );
      }
      catch( Throwable th )
      {
         throw new CommonException( ExceptionCode.FAILED_PARSE_JSON, th );
      }

      // Parsing runs before the exit-code check, so malformed JSON fails with FAILED_PARSE_JSON
      // even when the exit code would raise its own error. A null message becomes empty before it
      // is put into the localized text.
      String message = result.getMessage();
      if( Objects.isNull( message ) )
      {
         message = "";
      }

      // exit codes reported by the script
      switch( commandResponse.getExitCode() )
      {
         // Each of the exit codes -1, 10, 87 and 6 throws DEFAULT_POWER_SHELL with its own
         // localized message, which embeds the script's message; any other code, 0 included,
         // returns the parsed result.
         case -1:
            message = Lang.get( "services.rts.exchange.recovery.server.connection", message );
            throw new CommonException( ExceptionCode.DEFAULT_POWER_SHELL, message );
         case 10:
            message = Lang.get( "services.rts.exchange.error.powershell.version", message );
            throw new CommonException( ExceptionCode.DEFAULT_POWER_SHELL, message );
         case 87:
            message = Lang.get( "services.rts.exchange.error.powershell.incorrect.parameter", message );
            throw new CommonException( ExceptionCode.DEFAULT_POWER_SHELL, message );
         case 6:
            message = Lang.get( "services.rts.exchange.no.instances", message );
            throw new CommonException( ExceptionCode.DEFAULT_POWER_SHELL, message );
         default:
            return result;
      }
   }
}
