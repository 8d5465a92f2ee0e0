/*
 * Deletes tomcat/work, then edits the Linux and Windows Tomcat server XML files as text: it adds a
 * workDir attribute after appBase="webapp" and drops the tomcat/ prefix from the two certificate
 * paths. The workDir token doubles as a marker, so a file that already has it is left alone
 * entirely.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;
import com.company.product.updater.database.DatabaseManagementService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

@UpdateStepDefinition( from = "8.0.0", to = "8.1.0", description = "Dummy." )
public class Update_800_to_810 extends AbstractUpdateStep {
	private static final String APP_BASE_TOKEN = "appBase=\"webapp\"";
	private static final String WORK_DIR_TOKEN = "workDir=\"${catalina.workDir}\"";

	private static final String SSL_CERTIFICATE_TOKEN1 = "tomcat/cert/server.pem";
	private static final String NEW_SSL_CERTIFICATE_TOKEN1 = "cert/server.pem";
	private static final String SSL_CERTIFICATE_TOKEN2 = "tomcat/cert/server_private.pem";
	private static final String NEW_SSL_CERTIFICATE_TOKEN2 = "cert/server_private.pem";

	@Override
	public void doUpdate( DatabaseManagementService databaseManagementService ){
		// Tomcat work dir is to be used in server.xml web config file.
		FileUtils.deleteQuietly( new File( "tomcat/work" ) );
		updateConfig( new File( "tomcat/conf/server-linux.xml" ) );
		updateConfig( new File( "tomcat/conf/server-windows.xml" ) );
	}

	private void updateConfig( File xmlConfig ) {
		if( xmlConfig.exists() && xmlConfig.canRead() && xmlConfig.canWrite() ){
			try{
				String configText = FileUtils.readFileToString( xmlConfig, StandardCharsets.UTF_8 );

				// Because this check guards all three edits, the certificate paths in a file that
				// already holds workDir are not touched.
				if( ! configText.contains( WORK_DIR_TOKEN )){
					int indexOf;
					boolean writeChanges = false;

					indexOf = configText.indexOf( APP_BASE_TOKEN );
					// Only a match past index 0 counts; both -1 and 0 take the skip branch.
					if( indexOf > 0 ){
						// Every occurrence is extended, e.g. appBase="webapp" becomes
						// appBase="webapp" workDir="${catalina.workDir}".
						configText = configText.replace( APP_BASE_TOKEN, APP_BASE_TOKEN + " " + WORK_DIR_TOKEN );
						writeChanges = true;
					} else {
						log( "cannot find appBase token, skip: " + xmlConfig.getAbsolutePath() );
					}

					indexOf = configText.indexOf( SSL_CERTIFICATE_TOKEN1 );
					if( indexOf > 0 ){
						// tomcat/cert/server.pem does not occur inside
						// tomcat/cert/server_private.pem, so this replace leaves the key path for
						// the next stage.
						configText = configText.replace( SSL_CERTIFICATE_TOKEN1, NEW_SSL_CERTIFICATE_TOKEN1 );
						writeChanges = true;
					} else {
						log( "cannot find SSLCertificateFile token, skip: " + xmlConfig.getAbsolutePath() );
					}

					indexOf = configText.indexOf( SSL_CERTIFICATE_TOKEN2 );
					if( indexOf > 0 ){
						configText = configText.replace( SSL_CERTIFICATE_TOKEN2, NEW_SSL_CERTIFICATE_TOKEN2 );
						writeChanges = true;
					} else {
						log( "cannot find SSLCertificateKeyFile token, skip: " + xmlConfig.getAbsolutePath() );
					}

					// The file is written once, in UTF-8, and only if at least one edit applied;
					// each missing token is only logged.
					if( writeChanges ){
						FileUtils.writeStringToFile( xmlConfig, configText, StandardCharsets.UTF_8 );
						log( "file changed: " + xmlConfig.getAbsolutePath() );
					}
				}
			} catch( IOException e ){
				//noinspection CallToPrintStackTrace
				e.printStackTrace();
			}
		}
	}
}
