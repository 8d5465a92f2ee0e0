/*
 * Downloads the Java transporter package into a target file, using the link and SHA-256 hash that
 * the update-check service lists for the current product short version. run calls
 * downloadTransporter, which uses the shared LOCK so that only one caller registers the operation
 * and downloads; other callers poll until that operation is unregistered.
 * runDownloadTransporterOperation checks that the URL is reachable and keeps an existing file
 * whose hash already matches. Otherwise it deletes the file, downloads it again and checks the
 * hash. When a run fails but a target file remains, the error is only logged.
 */
package com.company.product.services.transporter.storage.operation;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.home.updateCheck.SignatureNotValidException;
import com.company.product.services.home.updateCheck.UpdateCheckServiceException;
import com.company.product.services.home.updateCheck.call.ProductUpdateCheckResponse;
import com.company.product.services.home.updateCheck.call.ProductUpdateCheckResponse.DownloadLinkInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_OS;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.HashUtils;
import com.company.product.utils.HashUtils.TYPE;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.net.ExistsResponse;
import com.company.product.utils.net.HttpUtils;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

@Component
public class DownloadTransporterJavaPackageIntegration extends DownloadTransporterPackageIntegration {


	/**
	 * Generated once when the class loads and shared by every instance, so concurrent callers look
	 * up and register the same operation key.
	 */
	private static final String OPERATION_UUID = UUID.randomUUID()
		.toString();


	@Override
	public void run(final File targetFile, final PACKAGE_OS packageOs, final ProgressListener progressListener) throws PackageStorageException {
		try {
			downloadTransporter(targetFile, progressListener);
		} catch (Throwable t) {
			// A failure is rethrown only when no file is left; if an earlier copy still exists,
			// the error is logged and that copy stays in use.
			if (!targetFile.exists()) {
				throw t;
			}
			alerter.error(t);
		}
	}

	@Override
	public void runForDependentFile(final File targetFile, final PACKAGE_OS packageOs, final ProgressListener progressListener) throws PackageStorageException {
	}

	@Override
	public void validatePackage(final File packageFile) throws PackageStorageException {
	}

	@Override
	public String getOperationUuid() {
		return OPERATION_UUID;
	}

	@Override
	public boolean isDownloadSupported(final String fileName) {
		return false;
	}


	private void downloadTransporter(final File targetFile, final ProgressListener progressListener) throws PackageStorageException {

		boolean operationCreated = false;
		try {
			// The check and the registration happen together under LOCK, so exactly one caller
			// sees no operation and becomes the owner that downloads.
			synchronized (LOCK) {
				if (getOperation() == null) {
					registerOperation(progressListener);
					operationCreated = true;
				}
			}

			if (operationCreated) {
				runDownloadTransporterOperation(targetFile, progressListener);
			} else {
				// Non-owners block here until the owner unregisters, then fall through to the same
				// existence check.
				waitForDownloadTransporterOperation(progressListener);
			}

			// Both paths end here: a waiter whose owner failed, or an owner that returned early
			// because it could not delete the old file, succeeds only if a file is present.
			if (!targetFile.exists()) {
				throw new PackageStorageException(Lang.get("services.transporter.storage.va.no.local"));
			}

		} catch (Throwable t) {
			// Everything is wrapped, including the exception thrown just above, so callers always
			// receive a PackageStorageException.
			throw new PackageStorageException(t);
		} finally {
			// Only the owner unregisters, and doing so is what ends the waiters' polling loop,
			// even when the download failed.
			if (operationCreated) {
				unregisterOperation();
			}
		}
	}


	private void runDownloadTransporterOperation(final File targetFile, final ProgressListener progressListener) throws PackageStorageException {
		// This is set only right before the download starts, so failures in the URL or freshness
		// checks never delete a file that was kept.
		boolean deleteTargetFile = false;
		try {

			final DownloadLinkInfo javaTransporterInfo = getJavaTransporterFileInfo();
			String javaTransporterFileUrl = javaTransporterInfo.getLink();
			alerter.l7info("services.transporter.storage.java.download.url", javaTransporterFileUrl);

			ExistsResponse existsResponse = HttpUtils.exists(javaTransporterFileUrl);
			if (!existsResponse.isExists()) {

				// A transport exception is logged in preference to the HTTP status, and a zero
				// status is treated as no status to report.
				if (existsResponse.getException() != null) {
					alerter.error(existsResponse.getException());
				} else if (existsResponse.getHttpCode() != 0) {
					alerter.l7error("services.transporter.storage.java.download.failed", existsResponse.getHttpCode(), existsResponse.getHttpMessage());
				}

				throw new PackageStorageException(Lang.get("services.transporter.storage.java.inaccessible"));
			}

			// The download uses the URL returned by the existence check instead of the original
			// link.
			javaTransporterFileUrl = existsResponse.getTargetUrl()
				.toExternalForm();

			boolean downloadRequired = true;
			boolean oldFileExists = targetFile.exists();
			if (oldFileExists) {

				// Any error while validating or hashing is logged and leaves downloadRequired
				// true, so an unreadable old file is replaced.
				try {

					validatePackage(targetFile);

					if (!isTransporterDownloadRequired(javaTransporterInfo, targetFile)) {
						downloadRequired = false;
					}
				} catch (Throwable t) {
					alerter.error(t);
				}
			}

			if (downloadRequired) {

				if (oldFileExists) {

					boolean deleted = false;
					try {
						deleted = targetFile.delete();
					} catch (Throwable e) {
						alerter.error(e);
					}
					// If the old file cannot be deleted, the method returns without downloading,
					// and the caller then accepts the old file because it still exists.
					if (!deleted) {
						alerter.l7warn("services.transporter.storage.java.download.skip.delete");
						return;
					}
				}

				alerter.l7info("services.transporter.storage.java.download.start", existsResponse.getContentLength(), javaTransporterFileUrl);

				DateTime start = DatetimeUtils.getCurrentDatetime();
				try {
					// Set before the download starts so that a partial file from a failed or
					// timed-out transfer is removed by the outer catch.
					deleteTargetFile = true;
					HttpUtils.downloadToFile(javaTransporterFileUrl, targetFile, progressListener);
				} catch (SocketTimeoutException e) {
					throw new PackageStorageException(Lang.get("services.transporter.storage.java.download.timed.out"));
				}
				DateTime end = DatetimeUtils.getCurrentDatetime();
				int seconds = Seconds.secondsBetween(start, end)
					.getSeconds();
				alerter.l7info("services.transporter.storage.java.download.finish", RenderingUtils.prettySeconds(seconds));

				String localHash = HashUtils.calculate(targetFile, TYPE.SHA256);
				// The comparison ignores case, so an upper-case hex hash from the server matches
				// the local lower-case one; on a mismatch the outer catch deletes the new file.
				if (!javaTransporterInfo.getHash()
					.equalsIgnoreCase(localHash)) {
					throw new PackageStorageException(Lang.get("services.transporter.storage.java.download.checksum.invalid"));
				}

				validatePackage(targetFile);

			} else {
				alerter.l7info("services.transporter.storage.java.download.skip.version");
			}
		} catch (Throwable t) {

			if (deleteTargetFile) {
				FileUtils.deleteQuietly(targetFile);
			}

			throw new PackageStorageException(t);
		}
	}


	private boolean isTransporterDownloadRequired(final DownloadLinkInfo javaTransporterFileInfo, final File targetFile) {
		try {
			// The result is true when the hashes differ (for example "AB12" against "ab12" gives
			// false, so no download), and also when hashing throws, which forces a fresh download.
			String localHash = HashUtils.calculate(targetFile, TYPE.SHA256);
			return !javaTransporterFileInfo.getHash()
				.equalsIgnoreCase(localHash);
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}


	private DownloadLinkInfo getJavaTransporterFileInfo() throws PackageStorageException {
		ProductUpdateCheckResponse updateCheckResponse;
		try {
			// A signature failure and any other update-check failure are logged and reported with
			// different localized messages.
			updateCheckResponse = updateCheckService.readProductUpdateInfo(false);
		} catch (SignatureNotValidException ex) {
			alerter.error(ex);
			throw new PackageStorageException(Lang.get("services.transporter.storage.java.download.link.digital.signature.invalid"));
		} catch (UpdateCheckServiceException e) {
			alerter.error(e);
			throw new PackageStorageException(Lang.get("services.transporter.storage.java.download.link.inaccessible"));
		}

		Map<String, DownloadLinkInfo> productVersionWindowsJavaTransporterDownloadLinkMap = updateCheckResponse.getProductVersionWindowsJavaTransporterDownloadLinkMap();
		final String currentProductVersion = VersionService.getProductVersion()
			.getShortVersion();

		// A missing map and a missing entry for the current short version give the same "no
		// download link" message.
		if (productVersionWindowsJavaTransporterDownloadLinkMap == null || !productVersionWindowsJavaTransporterDownloadLinkMap.containsKey(currentProductVersion)) {
			throw new PackageStorageException(Lang.get("services.transporter.storage.java.no.download.link"));
		}

		return productVersionWindowsJavaTransporterDownloadLinkMap.get(currentProductVersion);
	}
}
