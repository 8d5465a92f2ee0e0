package com.company.product.services.settings.core;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.DefaultSettings;
import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.util.logging.SimpleLogger;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Service for getting/configuring "userdata/config.properties" settings.
 * 
 */
@Service
public class UserdataSettingsServiceImpl implements UserdataSettingsService {

	/**
	 * Shared by every instance and by the static helpers. Reads go straight to it without taking
	 * FILE_LOCK; each single Properties call is synchronized on the table itself.
	 */
	private static final Properties config;

	/**
	 * Held while config is changed and written out, so the saved file matches the in-memory
	 * settings.
	 */
	private static final Object FILE_LOCK = new Object();

	/**
	 * False while the last load could not read the file. Settings then change in memory only, so
	 * the file is not overwritten with them.
	 */
	private static boolean fileLoaded;

	static {
		config = new Properties();
	}

	private static final String TO_STRING_SALT = "40287D815B37D20C015B37D20CD40000";

	/**
	 * Performs setup of all userdata settings and i18n translations.
	 */
	@SuppressWarnings("resource")
	public static void setup() {
		Logger logger = LogManager.getLogger("Main");
		reloadConfigFile(logger);
		initI18n(logger);
	}

	/**
	 * Function that loads and initializes the settings from
	 * "userdata/config.properties" file.
	 * 
	 * @param logger
	 *            The Log4J2 logger
	 */
	@SuppressWarnings("resource")
	private static void reloadConfigFile(Logger logger) {
		synchronized (FILE_LOCK) { // synchronize on the static FILE_LOCK
			File configFile = new File("userdata/config.properties");
			if (!configFile.exists()) {
				configFile = createDefaultConfigFile(logger);
			}
			// The file is read completely before config.clear(), so if it cannot be opened or read
			// the previous settings stay loaded. Errors are only printed, never rethrown.
			fileLoaded = false;
			try (InputStreamReader rdr = new InputStreamReader(new FileInputStream(configFile),
					StandardCharsets.UTF_8)) {
				Properties loaded = new Properties();
				// Read as UTF-8 to match how saveUserdataSettingsFile writes the file.
				loaded.load(rdr);
				// Clearing first drops keys that were removed from the file since the last load.
				config.clear(); // first, clear current configuration
				config.putAll(loaded);
				fileLoaded = true;
			} catch (Throwable t) {
				t.printStackTrace();
			}
			logger.info(Lang.get("settings.userdata.loaded.config", dumpConfigMapToString(config)));
			try { // perform setting checking/filling empty values from default configuration
				// Runs after loading, so keys absent from the file are taken from DEFAULT_USERDATA
				// and written back. If the file could not be read, they are filled in memory only.
				if (fileLoaded) {
					checkSettings(logger);
				} else {
					for (String key : DefaultSettings.DEFAULT_USERDATA.stringPropertyNames()) {
						config.putIfAbsent(key, DefaultSettings.DEFAULT_USERDATA.getProperty(key));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		logger.info(Lang.get("settings.userdata.final.config", dumpConfigMapToString(config)));
	}

	/**
	 * Creates default "userdata/config.properties" file as default settings.
	 * 
	 * @param logger
	 *            The Log4J2 loger
	 * @return Default created file
	 */
	@SuppressWarnings("resource")
	private static File createDefaultConfigFile(Logger logger) {
		logger.warn(Lang.get("settings.userdata.default.config"));
		try {
			return saveUserdataSettingsFile(DefaultSettings.DEFAULT_USERDATA, logger::info);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Inits the system language translations.
	 * 
	 * @param logger
	 *            The Log4J2 loger
	 */
	@SuppressWarnings("resource")
	private static void initI18n(Logger logger) {
		String localeName = config.getProperty("system.lang");
		Locale locale = null;
		// An empty value falls through to en_US; a value not in SUPPORTED_LANGUAGES uses
		// DEFAULT_LOCALE instead.
		if (!localeName.isEmpty()) {
			if (!CommonConstants.SUPPORTED_LANGUAGES.contains(localeName)) {
				locale = CommonConstants.DEFAULT_LOCALE;
			} else {
				// Only a "language_COUNTRY" pair builds a locale, e.g. "de_DE" gives Locale("de",
				// "DE"); any other shape ends in en_US.
				String[] result = localeName.split("_");
				if (result.length == 2) {
					locale = new Locale(result[0], result[1]);
				}
			}
		}
		if (locale == null) {
			locale = new Locale("en", "US");
		}
		Lang.setDefaultLocale(locale);
	}

	/**
	 * Checks userdata configuration: fills non-existent settings from default
	 * configuration and writes them to the "userdata/config.properties" file.
	 * 
	 * @param logger
	 *            The Log4J2 logger
	 * @throws IOException
	 *             on I/O problems
	 */
	@SuppressWarnings("resource")
	private static void checkSettings(Logger logger) throws IOException {
		boolean wasModified = false;
		for (Object key : DefaultSettings.DEFAULT_USERDATA.keySet()) {
			// Only absent keys are filled; a key present with an empty value keeps it. Nothing is
			// written unless a key was added.
			if (!config.containsKey(key) && DefaultSettings.DEFAULT_USERDATA.getProperty(key.toString()) != null) {
				config.put(key, DefaultSettings.DEFAULT_USERDATA.getProperty(key.toString()));
				wasModified = true;
			}
		}
		if (wasModified) { // save new settings
			// Also reached from reloadConfigFile while FILE_LOCK is already held; Java monitors
			// are reentrant, so this does not block.
			synchronized (FILE_LOCK) { // synchronize on the static FILE_LOCK
				saveUserdataSettingsFile(config, logger::info);
			}
		}
	}

	/**
	 * Saves "userdata/config.properties" file with current settings using the
	 * specified logger object.
	 * 
	 * @param props
	 *            The properties object to save
	 * @param logger
	 *            The logger to log information to
	 * @return the {@link File} object pointing to the
	 *         "userdata/config.properties" file
	 * @throws IOException
	 *             on I/O problems
	 */
	@SuppressWarnings("resource")
	private static File saveUserdataSettingsFile(Properties props, SimpleLogger logger) throws IOException {
		File file = new File("userdata/config.properties");
		StringWriter sw = new StringWriter();
		// Writes a comment line and a timestamp line before the entries. The Writer form keeps
		// non-ASCII characters as they are, hence the UTF-8 write below.
		props.store(sw, "");
		String content = sw.getBuffer().toString();
		logger.log(Lang.get("settings.userdata.writing.config", file.getName(), content.length()));
		// The whole file is replaced with the current contents of props.
		FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
		return file;
	}

	@SuppressWarnings({ "resource" })
	@Override
	public void removeSettings(String... keys) throws IOException {
		Logger logger = LogManager.getLogger("Main"); // always log to Main log
		synchronized (FILE_LOCK) { // synchronize on the static "FILE_LOCK"
			for (String key : keys) {
				// Keys that are not present are ignored; the file is rewritten even when nothing
				// was removed.
				config.remove(key);
			}
			if (fileLoaded) {
				saveUserdataSettingsFile(config, logger::info);
			}
		}
	}

	@SuppressWarnings("resource")
	@Override
	public void addSetting(String key, String value) throws IOException {
		Logger logger = LogManager.getLogger("Main"); // always log to Main log
		synchronized (FILE_LOCK) { // synchronize on the static "FILE_LOCK"
			// Properties rejects a null key or value with a NullPointerException, before anything
			// is written.
			config.put(key, value);
			if (fileLoaded) {
				saveUserdataSettingsFile(config, logger::info);
			}
		}
	}

	@Override
	public String getValue(String key) {
		return getValueInternal(key);
	}

	public List<String> getValues(String... keys) {
		// One entry per key, in the same order, with null for keys that are not set.
		List<String> results = new ArrayList<>(keys.length);
		for (String key : keys) {
			String setting = getValueInternal(key);
			results.add(setting);
		}
		return results;
	}

	public Long getLongValue(String key) {
		String val = getValueInternal(key);
		// Missing or empty gives null; a non-numeric value throws NumberFormatException.
		return val != null && !val.isEmpty() ? Long.valueOf(val) : null;
	}

	public Integer getIntegerValue(String key) {
		return getIntegerValue(key, null);
	}

	@Override
	public Integer getIntegerValue(String key, @N Integer defaultValue) {
		String val = getValueInternal(key);
		return val != null && !val.isEmpty() ? Integer.valueOf(val) : defaultValue;
	}

	@Override
	public Boolean getBooleanValue(String key, @N Boolean defaultValue) {
		String val = getValueInternal(key);
		// Any text other than "true" (case-insensitive) gives false, not defaultValue.
		return val != null && !val.isEmpty() ? Boolean.valueOf(val) : defaultValue;
	}

	/**
	 * Method to get user data setting. Internal use only.
	 * 
	 * @param key
	 *            The key
	 * @return the setting value
	 */
	private static String getValueInternal(String key) {
		return config.getProperty(key);
	}

	/**
	 * Checks if the system is in production mode or in testing mode and returns
	 * that flag value.
	 * 
	 * @return <code>true</code> if system is in "production mode",
	 *         <code>false</code> if system is in "testing mode"
	 */
	public static boolean isProductionMode() {
		// A missing key parses as false.
		return Boolean.parseBoolean(getValueInternal("flag.production"));
	}

	/**
	 * Returns <code>true</code> if multi-tenant mode enabled; <code>false</code>
	 * otherwise.
	 * 
	 * @return <code>true</code> if multi-tenant mode enabled; <code>false</code>
	 *         otherwise.
	 */
	public static boolean isMultitenantMode() {
		return Boolean.parseBoolean(getValueInternal("system.mt"));
	}

	/**
	 * Returns the database SQL and others dialect used by Hibernate.
	 * 
	 * @return the Hibernate database dialect
	 */
	public static String getDatabaseDialect() {
		return getValueInternal("database.dialect");
	}

	/**
	 * Dumps the configuration properties map to a string. Sensitive info is
	 * obscured.
	 * 
	 * @param config
	 *            The config object instance, {@link Properties}
	 * @return the string
	 */
	private static String dumpConfigMapToString(Properties config) {
		// do not show configuration values for the following keys
		Set<String> sensitiveValues = CollectionUtils.set("database.encryption.key");

		// Index of the last entry, e.g. 3 entries give max 2, so ", " is appended after the first
		// two only.
		int max = config.size() - 1;
		if (max == -1) {
			return "{}";
		}

		StringBuilder sb = new StringBuilder();
		Iterator<Map.Entry<Object, Object>> it = config.entrySet().iterator();
		sb.append('{');
		// Ends only through the return at i == max. Order follows the Properties hash table, not
		// the file.
		for (int i = 0;; i++) {
			Map.Entry<Object, Object> e = it.next();
			Object key = e.getKey();
			Object value = e.getValue();
			sb.append(key == config ? "(this Map)" : key.toString());
			sb.append('=');
			// Listed keys show a salted MD5 hash instead of the value, so equal values still show
			// equal hashes. If hashing fails the value is masked as [****].
			if (key != null && sensitiveValues.contains(key.toString())) {
				try {
					sb.append(
							value == config ? "(this Map)"
									: "VALUE HASH=[" + Utils.md5(TO_STRING_SALT + value) + "]");
				} catch (Exception ex) {
					sb.append(value == config ? "(this Map)" : "[****]");
				}
			} else {
				sb.append(value == config ? "(this Map)" : value.toString());
			}
			if (i == max) {
				return sb.append('}').toString();
			}
			sb.append(", ");
		}
	}

}
