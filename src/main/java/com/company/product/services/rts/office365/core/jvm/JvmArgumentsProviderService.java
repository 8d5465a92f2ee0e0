/*
 * Assembles command-line arguments for launching a transporter JVM from eight stored settings, and
 * hands them out through a JvmArgumentsProvider whose two methods call back into this bean.
 * getJvmArgumentsValues loads the settings as one positional list and turns each into an option,
 * getting an empty string when a setting is unset. It then adds the free-form extra arguments and,
 * in debug mode, DEBUG logging levels. Failures to read settings go to the alerter and become
 * unset values or zero, but numeric parse failures propagate to the caller.
 */
package com.company.product.services.rts.office365.core.jvm;

import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.company.product.api.transporter.CommandLineArgumentNames;
import com.company.product.services.core.annotations.N;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class JvmArgumentsProviderService
{
	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;
	
	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;
	
	private static String[] DEFAULT_LOGGER_NAME = {"com.company"};
	
	private static String JVM_ARG_SERVER_OPTION = "-server";	
	private static String JVM_ARG_DEBUG_OPTION_PATTERN = "-Dlogging.level.%s=DEBUG";
	private static String JVM_ARG_ENCODING_SYSTEM_PROPERTY_OPTION = "-Dfile.encoding=";
	private static String JVM_ARG_ENCODING_SYSTEM_PROPERTY_DEFAULT_VALUE = "UTF-8";
	private static String JVM_ARG_THREAD_STACK_SIZE_OPTION = "-Xss";	
	private static String JVM_ARG_INITIAL_HEAP_SIZE_OPTION = "-Xms";
	private static String JVM_ARG_MAXIMUM_HEAP_SIZE_OPTION = "-Xmx";
	
	private static String CUSTOM_PROPERTY_PREFIX = "-D";
	private static String CUSTOM_PROPERTY_EQUALS = "=";
	
	private static final String SIZE_MB="m"; 
	private static final String SIZE_KB="k";
	
	/**
	 * There is one provider per bean, and each of its calls reads the settings again, so changed
	 * settings apply on the next call.
	 */
	private JvmArgumentsProvider provider = new JvmArgumentsProvider()
	{
		@Override
		public Collection<String> getJvmArguments(boolean debugMode)
		{
			return getJvmArgumentsValues(debugMode);
		}
		
		@Override
		public long getJvmRamRequirement()
		{
			return getJvmRamRequirementValue();
		}
	};
	
	public JvmArgumentsProvider getJvmArgumentsProvider()
	{
		return provider;
	}
	
	public Collection<String> getJvmArgumentsValues(boolean debugMode)
	{
		List<String> settings = loadSettings();
		
		// Indexes 0 to 7 follow the key order in loadSettings, so reordering keys there must be
		// mirrored here. Unset settings add an empty string. Because the result is a set, equal
		// arguments appear once.
		Set<String> jvmArguments = CollectionUtils.set(
				JVM_ARG_SERVER_OPTION,
				getJvmArgumentsEncoding(),
				getJvmArgumentsInitialHeapSize(settings.get(0)),
				getJvmArgumentsMaximumHeapSize(settings.get(1)),
				getJvmArgumentsThreadStackSize(settings.get(2)),
				getJvmArgumentsJobThreadCount(settings.get(3)),
				getJvmArgumentsServiceThreadCount(settings.get(4)),
				getJvmArgumentsThreadPoolSize(settings.get(5)),
				getJvmIdleTimeout(settings.get(6))
				);
		
		String arguments = getJvmArguments(settings.get(7));
		
		// The extra arguments are split on single spaces after trimming. For example, "-Da=1
		// -Db=2" yields "-Da=1", an empty token and "-Db=2", and a quoted value containing spaces
		// is split apart.
		if(!arguments.trim().isEmpty())
		{
			jvmArguments.addAll(Arrays.asList(arguments.trim().split(" ")));
		}
		
		if (debugMode)
		{
			// With DEFAULT_LOGGER_NAME as shown, this adds "-Dlogging.level.com.company=DEBUG".
			jvmArguments.addAll(this.getDebugLoggerOptions());
		}
		
		return jvmArguments;
	}
	
	private List<String> loadSettings()
	{
		List<String> values;
		
		try
		{
			values = settingsService.getValues(
					"system.transporter.modern.min.heap.size.megabyte",
					"system.transporter.modern.max.heap.size.megabyte",
					"system.transporter.modern.thread.stack.size.kilobyte",
					"system.transporter.modern.job.handler.max.thread.count",
					"system.transporter.modern.service.handler.max.thread.count",
					"system.transporter.modern.thread.pool.size",
					"system.transporter.modern.idle.timeout",
					"system.transporter.modern.arguments"
				);
		}
		catch (Throwable t)
		{
			alerter.error(t);
			// one unset value per requested setting, so callers can still index them
			values = Collections.nCopies(8, null);
		}
			
		return values;
	}
	
	private Set<String> getDebugLoggerOptions()
	{
		Set<String> loggerNames = CollectionUtils.set(DEFAULT_LOGGER_NAME);
		
		return loggerNames.stream().map(loggerName -> String.format(JVM_ARG_DEBUG_OPTION_PATTERN, loggerName)).collect(Collectors.toSet());
	}
	
	private long getJvmRamRequirementValue()
	{
		// Falls back to zero when the setting cannot be read, after the failure is reported to the
		// alerter.
		long value = 0;
		
		try
		{
			value = settingsService.getLongValue("system.transporter.jvm.ram.requirement");
		}
		catch (Throwable t)
		{
			alerter.error(t);
		}
		
		return value;
	}
	
	public String getJvmArgumentsEncoding()
	{
		return (JVM_ARG_ENCODING_SYSTEM_PROPERTY_OPTION + JVM_ARG_ENCODING_SYSTEM_PROPERTY_DEFAULT_VALUE);
	}
	
	public String getJvmArgumentsInitialHeapSize(@N String value)
	{
		// A value such as " 512" is trimmed and parsed, giving "-Xms512m". Text that is not an
		// integer, including a value of only spaces, throws NumberFormatException out of
		// getJvmArgumentsValues.
		return (value == null || value.isEmpty()) ? "" : (JVM_ARG_INITIAL_HEAP_SIZE_OPTION + Integer.parseInt(value.trim()) + SIZE_MB);
	}
	
	public String getJvmArgumentsMaximumHeapSize(@N String value)
	{
		return (value == null || value.isEmpty()) ? "" : (JVM_ARG_MAXIMUM_HEAP_SIZE_OPTION + Integer.parseInt(value.trim()) + SIZE_MB);
	}
	
	public String getJvmArgumentsThreadStackSize(@N String value)
	{
		// The stack size is in kilobytes, so 1024 becomes "-Xss1024k", while the heap options use
		// megabytes.
		return (value == null || value.isEmpty()) ? "" : (JVM_ARG_THREAD_STACK_SIZE_OPTION + Integer.parseInt(value.trim()) + SIZE_KB);
	}
	
	public String getJvmArguments(@N String value) 
	{
		return (value != null && !value.isEmpty()) ? value : "";
	}

	public String getJvmArgumentsJobThreadCount(@N String value) 
	{
		// Builds "-D", then the transporter argument name, then "=" and the number. The parse
		// normalizes the number, so "08" becomes 8.
		return (value != null && !value.isEmpty()) ? (CUSTOM_PROPERTY_PREFIX + CommandLineArgumentNames.ARGUMENT_NAME.JOB_HANDLER_MAX_THREAD_NUMBER.getValue() + CUSTOM_PROPERTY_EQUALS + Integer.parseInt(value.trim())) : "";
	}

	public String getJvmArgumentsServiceThreadCount(@N String value) 
	{
		return (value != null && !value.isEmpty()) ? (CUSTOM_PROPERTY_PREFIX + CommandLineArgumentNames.ARGUMENT_NAME.SERVICE_HANDLER_MAX_THREAD_NUMBER.getValue() + CUSTOM_PROPERTY_EQUALS + Integer.parseInt(value.trim())) : "";
	}

	public String getJvmArgumentsThreadPoolSize(@N String value) 
	{
		return (value != null && !value.isEmpty()) ?(CUSTOM_PROPERTY_PREFIX + CommandLineArgumentNames.ARGUMENT_NAME.SESSION_FACTORY_THREAD_POOL_SIZE.getValue() + CUSTOM_PROPERTY_EQUALS + Integer.parseInt(value.trim())) : "";  
	}

	public String getJvmIdleTimeout(@N String value) 
	{
		// Parsed as a long, so timeouts beyond the int range are accepted.
		return (value != null && !value.isEmpty()) ? (CUSTOM_PROPERTY_PREFIX + CommandLineArgumentNames.ARGUMENT_NAME.JVM_IDLE_TIMEOUT.getValue() + CUSTOM_PROPERTY_EQUALS + Long.parseLong(value.trim())) : "";
	}	
}
