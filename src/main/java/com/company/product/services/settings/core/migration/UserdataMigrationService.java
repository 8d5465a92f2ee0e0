/*
 * Moves the master tenant's userdata settings and related certificate files into and out of a
 * migration bundle. estimateSize, exportTo, validate and importFrom each return at once unless
 * running on the master tenant. exportTo writes config.properties, plus the CA certificate,
 * transporter certificate and bhsvc.id when they exist, under tenant "0"'s target path. validate
 * rejects bundles lacking a master tenant config, or whose database kind (embedded or external)
 * differs from the current one. importFrom extracts the files, reloads settings through
 * UserdataSettingsServiceImpl.setup, then reapplies the database configuration captured before
 * extraction and runs the update steps.
 */
package com.company.product.services.settings.core.migration;

import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.interfaces.AbstractProductMigration;
import com.company.product.services.util.maintenance.core.interfaces.ExportBundleInvalidException;
import com.company.product.services.util.maintenance.core.interfaces.MigrationCallState;
import com.company.product.services.util.maintenance.core.model.ExportBundleMetadata;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.call.OverwriteDatabaseSettingsRequest;
import com.company.product.updater.updates.Update_601_to_610;
import com.company.product.updater.updates.Update_620_to_700;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.zip.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class UserdataMigrationService extends AbstractProductMigration {

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	@Autowired
	private DatabaseManagementService databaseManagementService;

	@Override
	public BigInteger estimateSize() throws IOException {
		if (!MultitenancyInfoService.isMasterTenant()) {
			return BigInteger.ZERO;
		}
		File config = new File("userdata" + File.separator + "config.properties");
		File caCertFile = new File("userdata" + File.separator + "CA-Certificate.pem");
		// Only config.properties and CA-Certificate.pem are counted, and a missing config gives 0
		// even when the certificate exists; for example a 2,000-byte config and a 1,500-byte
		// certificate give 3,500.
		return BigInteger.valueOf(config.exists() ? (caCertFile.exists() ? config.length() + caCertFile.length() : config.length()) : 0);
	}

	@Override
	public MigrationCallState collectExportData() throws IOException {
		// No state is collected, so exportTo receives null here.
		return null;
	}

	@Override
	public void exportTo(ZipOutputStream zos, MigrationCallState state) throws IOException {
		if (!MultitenancyInfoService.isMasterTenant()) {
			return;
		}
		// export the userdata/config.properties file
		File configFile = new File("userdata" + File.separator + "config.properties");
		ZipUtils.addFileToZip(zos, configFile, getTargetPath("0"), null, null, false);

		// export the CA certificate file
		File caCertFile = new File("userdata" + File.separator + "CA-Certificate.pem");
		// The config is always passed to addFileToZip; the other files only when they exist.
		if (caCertFile.exists()) {
			ZipUtils.addFileToZip(zos, caCertFile, getTargetPath("0"), null, null, false);
		}
		
		// export the transporter certificate file
		File certificateFile = new File("transporter" + File.separator + "certificate.pem");
		if (certificateFile.exists()) {
			ZipUtils.addFileToZip(zos, certificateFile, getTargetPath("0"), null, null, false);
		}
		
		// export the bhsvc.id file
		File bhsvcIdFile = new File("transporter" + File.separator + "bhsvc.id");
		if (bhsvcIdFile.exists()) {
			ZipUtils.addFileToZip(zos, bhsvcIdFile, getTargetPath("0"), null, null, false);
		}
	}

	@Override
	public void validate(ZipFile zipFile, ExportBundleMetadata metadata) throws ExportBundleInvalidException {
		if (!MultitenancyInfoService.isMasterTenant()) {
			return;
		}

		// checks whether the export bundle contains the config file of the master tenant
		String masterTenantTid = null;
		// Takes the first tenant id in the metadata that is the master tenant; the config entry is
		// then looked up under that id.
		for (String tid : metadata.getTenantsPresent()) {
			if (MultitenancyInfoService.isMasterTenant(tid)) {
				masterTenantTid = tid;
				break;
			}
		}
		if (masterTenantTid == null) {
			throw new ExportBundleInvalidException(Lang.get("services.migration.userdata.no.mt"));
		}
		ZipEntry migrationConfigFile = getEntry(zipFile, masterTenantTid, "config.properties");
		if (migrationConfigFile == null) {
			throw new ExportBundleInvalidException(Lang.get("services.migration.userdata.no.config"));
		}

		// check that import embedded database into embedded one but external database
		// into external one
		boolean isSupport = false;
		boolean currentIsEmbedded = false;
		try {
			// Any exception in this block, whether from checking the current database or from
			// reading and loading the bundled config, is only reported and leaves isSupport false,
			// so the bundle is rejected.
			currentIsEmbedded = DatabaseConfiguration.isEmbedded("0", true, databaseManagementService.getDatabasePath());
			Properties props = new Properties();
			try (InputStream stream = zipFile.getInputStream(migrationConfigFile)) {
				props.load(stream);
			}
			// The bundle counts as embedded when its config has a non-empty database.path. For
			// example, a current embedded database (true) and an empty database.path (false) give
			// isSupport false, and the type1 message is thrown.
			boolean isEmbedded = StringUtils.isNotEmpty(props.getProperty("database.path"));
			isSupport = (currentIsEmbedded == isEmbedded);
		} catch (Exception e) {
			alerter.error(e);
		}

		if (!isSupport) {
			// The message follows currentIsEmbedded, which stays false if isEmbedded itself threw.
			throw new ExportBundleInvalidException(currentIsEmbedded //
					? Lang.get("services.migration.database.invalid.target.database.type1") //
					: Lang.get("services.migration.database.invalid.target.database.type2"));
		}
	}

	@Override
	public void importFrom(ZipFile zipFile, ExportBundleMetadata metadata) {
		if (!MultitenancyInfoService.isMasterTenant()) {
			return;
		}

		// import transporter and certificate files
		try {
			// import the certificate.pem file
			ZipEntry migrationCertificateFile = getEntry(zipFile, "0", "certificate.pem");
			// Each optional file is extracted only when its entry exists. A failure in any of them
			// skips the rest of this block and is only reported, and the config import below still
			// runs.
			if (migrationCertificateFile != null) {
				File certificateFile = new File("transporter" + File.separator + "certificate.pem");
				ZipUtils.extractFile(zipFile, migrationCertificateFile, certificateFile);
			}

			// import the bhsvc.id file
			ZipEntry migrationBhsvcIdFile = getEntry(zipFile, "0", "bhsvc.id");
			if (migrationBhsvcIdFile != null) {
				File bhsvcIdFile = new File("transporter" + File.separator + "bhsvc.id");
				ZipUtils.extractFile(zipFile, migrationBhsvcIdFile, bhsvcIdFile);
			}
			
			// import the CA-Certificate.pem file
			ZipEntry migrationCACertFile = getEntry(zipFile, "0", "CA-Certificate.pem");
			if (migrationCACertFile != null) {
				File caCertFile = new File("userdata" + File.separator + "CA-Certificate.pem");
				ZipUtils.extractFile(zipFile, migrationCACertFile, caCertFile);
			}
		} catch (Exception e) {
			alerter.error(e);
		}

		// import config.properties file
		try {
			// Captured before config.properties is overwritten, so the local database connection
			// settings replace those carried by the bundle after the reload.
			DatabaseConfiguration databaseConfig = databaseManagementService.getConfigurationFor("0", true);

			// import the config.properties file
			ZipEntry migrationConfigFile = getEntry(zipFile, "0", "config.properties");
			File configFile = new File("userdata" + File.separator + "config.properties");
			ZipUtils.extractFile(zipFile, migrationConfigFile, configFile);

			// reload settings and restore the current database settings
			UserdataSettingsServiceImpl.setup();
			databaseManagementService.overwriteDatabaseSettings(
					new OverwriteDatabaseSettingsRequest(databaseConfig.getDriverClass(), //
							databaseConfig.getDialect(), //
							databaseConfig.getUrl(), //
							databaseConfig.getDatabasePath(), //
							databaseConfig.getUser(), //
							databaseConfig.getPassword()));
			// The two update steps run in this order, after the database settings have been
			// restored.
			new Update_601_to_610().doUpdate(databaseManagementService);
			new Update_620_to_700().doUpdate(databaseManagementService);
			try {
				// Has its own catch, so a failure here is reported separately from the steps
				// above.
				CommonUtils.setupDatabaseEncryptionPassword();
			} catch (Exception e) {
				alerter.error(e);
			}
		} catch (Exception e) {
			// A failure here stops the remaining steps of the config import; importFrom itself
			// never throws and only reports errors to the alerter.
			alerter.error(e);
		}
	}

	@Override
	public String getModuleName() {
		return "userdata-settings";
	}

}
