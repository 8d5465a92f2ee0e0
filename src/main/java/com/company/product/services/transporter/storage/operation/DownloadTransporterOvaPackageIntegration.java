/*
 * Downloads the transporter virtual appliance (OVA) into a target file, using the link and SHA-256
 * hash that the update-check service lists for the current product short version. The run and
 * download flow matches the Java package downloader, but whether an existing file must be replaced
 * is decided by comparing the OVF descriptor of the local file with the one read from the remote
 * URL. validatePackage checks the OVA format after each download, and an existing file must also
 * pass it before it can be kept. A single operation registered under OPERATION_UUID, guarded by
 * the shared LOCK, makes concurrent callers wait for one download instead of starting their own.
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
import com.company.product.utils.OvaFileUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.net.ExistsResponse;
import com.company.product.utils.net.HttpUtils;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

@Component
public class DownloadTransporterOvaPackageIntegration extends DownloadTransporterPackageIntegration {


	/**
	 * Created once per class load and shared by all instances, so every caller finds the same
	 * in-progress operation.
	 */
	private static final String OPERATION_UUID = UUID.randomUUID()
		.toString();


	@Override
	public void run(final File targetFile, final PACKAGE_OS packageOs, final ProgressListener progressListener) throws PackageStorageException {
		try {
			downloadTransporterVa(targetFile, progressListener);
		} catch (Throwable t) {
			// The error propagates only when no file remains; otherwise it is logged and the
			// existing OVA is kept.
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

		// A missing file passes silently, so callers that need the file must check that it exists
		// themselves, as downloadTransporterVa does afterwards.
		if (!packageFile.exists()) {
			return;
		}

		if (!OvaFileUtils.isValid(packageFile)) {
			throw new PackageStorageException(Lang.get("services.transporter.storage.va.corrupted.or.incorrect.format"));
		}
	}

	@Override
	public String getOperationUuid() {
		return OPERATION_UUID;
	}

	@Override
	public boolean isDownloadSupported(final String fileName) {
		return false;
	}


	private void downloadTransporterVa(final File targetFile, final ProgressListener progressListener) throws PackageStorageException {

		boolean operationCreated = false;
		try {

			// The unlocked check lets callers skip the lock while a download is already running;
			// the check is repeated inside the lock because another thread may register in
			// between.
			if (getOperation() == null) {
				synchronized (LOCK) {
					if (getOperation() == null) {
						registerOperation(progressListener);
						operationCreated = true;
					}
				}
			}

			if (operationCreated) {
				runDownloadTransporterOvaOperation(targetFile, progressListener);
			} else {
				// Callers that did not register poll the owner's operation until it disappears,
				// copying its progress into their own listener.
				waitForDownloadTransporterOperation(progressListener);
			}

			// This also catches the owner returning early after failing to delete an outdated
			// file, and a waiter whose owner's download failed.
			if (!targetFile.exists()) {
				throw new PackageStorageException(Lang.get("services.transporter.storage.va.no.local"));
			}

		} catch (Throwable t) {
			// Every failure, including the one thrown just above, reaches the caller wrapped in a
			// PackageStorageException.
			throw new PackageStorageException(t);
		} finally {
			if (operationCreated) {
				// Unregistering only when this caller registered stops waiters from removing the
				// owner's operation; it also releases them after a failure.
				unregisterOperation();
			}
		}
	}


	private void runDownloadTransporterOvaOperation(final File targetFile, final ProgressListener progressListener) throws PackageStorageException {
		// This becomes true only right before the transfer, so an OVA kept after the version check
		// is never deleted by the cleanup below.
		boolean deleteTargetFile = false;
		try {

			final DownloadLinkInfo downloadLinkInfo = getTransporterOvaFileUrl();
			String transporterOvaFileUrl = downloadLinkInfo.getLink();
			alerter.l7info("services.transporter.storage.va.download.url", transporterOvaFileUrl);

			ExistsResponse existsResponse = HttpUtils.exists(transporterOvaFileUrl);
			if (!existsResponse.isExists()) {

				if (existsResponse.getException() != null) {
					alerter.error(existsResponse.getException());
				} else if (existsResponse.getHttpCode() != 0
				) {
					alerter.l7error("services.transporter.storage.va.download.failed", existsResponse.getHttpCode(), existsResponse.getHttpMessage());
				}

				throw new PackageStorageException(Lang.get("services.transporter.storage.va.inaccessible"));
			}

			// Later steps, including the remote descriptor read and the download, use the URL
			// returned by the existence check.
			transporterOvaFileUrl = existsResponse.getTargetUrl()
				.toExternalForm();

			boolean downloadRequired = true;
			boolean oldFileExists = targetFile.exists();
			if (oldFileExists) {

				// A corrupt local file or an unreadable descriptor is logged here, and
				// downloadRequired stays true, so the file gets replaced.
				try {

					validatePackage(targetFile);

					final String localOvfDescriptor = OvaFileUtils.readOvfDescriptor(targetFile);
					final String remoteOvfDescriptor = OvaFileUtils.readOvfDescriptor(transporterOvaFileUrl);

					if (!isTransporterDownloadRequired(localOvfDescriptor, remoteOvfDescriptor)) {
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
					// An undeletable old file stops the update without an error, and the caller
					// then keeps using that old file.
					if (!deleted) {
						alerter.l7warn("services.transporter.storage.va.download.skip.delete");
						return;
					}
				}

				alerter.l7info("services.transporter.storage.va.download.start", existsResponse.getContentLength(), transporterOvaFileUrl);

				DateTime start = DatetimeUtils.getCurrentDatetime();
				try {
					// Set before the transfer so that a partial OVA is removed when the download,
					// hash check or validation fails.
					deleteTargetFile = true;
					HttpUtils.downloadToFile(transporterOvaFileUrl, targetFile, progressListener);
				} catch (SocketTimeoutException e) {
					throw new PackageStorageException(Lang.get("services.transporter.storage.va.download.timed.out"));
				}
				DateTime end = DatetimeUtils.getCurrentDatetime();
				int seconds = Seconds.secondsBetween(start, end)
					.getSeconds();
				alerter.l7info("services.transporter.storage.va.download.finish", RenderingUtils.prettySeconds(seconds));

				String localHash = HashUtils.calculate(targetFile, TYPE.SHA256);
				// The hash comparison ignores case; a mismatch throws, and the outer catch then
				// deletes the downloaded file.
				if (!downloadLinkInfo.getHash()
					.equalsIgnoreCase(localHash)) {
					throw new PackageStorageException(Lang.get("services.transporter.storage.va.download.checksum.invalid"));
				}

				// The format is checked only after the hash matches, so a file with the right hash
				// but an invalid format is still rejected and deleted.
				validatePackage(targetFile);

			} else {
				alerter.l7info("services.transporter.storage.va.download.skip.version");
			}
		} catch (Throwable t) {
			if (deleteTargetFile) {
				FileUtils.deleteQuietly(targetFile);
			}
			throw new PackageStorageException(t);
		}
	}


	/**
	 * Picks one of four outcomes. If either descriptor is empty, it downloads (reason1). If either
	 * version is missing, it downloads only when the descriptor texts differ (reason2), and
	 * otherwise keeps the file (reason4). If both versions are present, it downloads when they
	 * differ ignoring case: local "1.2" against remote "1.3" gives true with reason3. Equal
	 * versions keep the default "n/a" reason. The result and reason are logged on every call.
	 */
	private boolean isTransporterDownloadRequired(final String localOvfDescriptor, final String remoteOvfDescriptor) {
		boolean download = false;

		String reason = Lang.get("common.na");
		if (StringUtils.isEmpty(localOvfDescriptor) || StringUtils.isEmpty(remoteOvfDescriptor)) {
			download = true;
			reason = Lang.get("services.transporter.storage.va.download.reason1");
		} else {
			final String localVersion = OvaFileUtils.readOvfVersion(localOvfDescriptor);
			final String remoteVersion = OvaFileUtils.readOvfVersion(remoteOvfDescriptor);
			if (StringUtils.isEmpty(localVersion) || StringUtils.isEmpty(remoteVersion)) {
				if (!localOvfDescriptor.equals(remoteOvfDescriptor)) {
					download = true;
					reason = Lang.get("services.transporter.storage.va.download.reason2");
				} else {
					reason = Lang.get("services.transporter.storage.va.download.reason4");
				}
			} else {
				if (!localVersion.equalsIgnoreCase(remoteVersion)) {
					download = true;
					reason = Lang.get("services.transporter.storage.va.download.reason3", localVersion, remoteVersion);
				}
			}
		}

		alerter.l7info("services.transporter.storage.va.download.check.result", download, reason);

		return download;
	}


	private DownloadLinkInfo getTransporterOvaFileUrl() throws PackageStorageException {
		ProductUpdateCheckResponse updateCheckResponse;
		try {
			// A signature failure and any other update-check failure are logged and turned into
			// different localized messages.
			updateCheckResponse = updateCheckService.readProductUpdateInfo(false);
		} catch (SignatureNotValidException ex) {
			alerter.error(ex);
			throw new PackageStorageException(Lang.get("services.transporter.storage.va.download.link.digital.signature.invalid"));
		} catch (UpdateCheckServiceException e) {
			alerter.error(e);
			throw new PackageStorageException(Lang.get("services.transporter.storage.va.download.link.inaccessible"));
		}

		Map<String, DownloadLinkInfo> productVersionVmwareTransporterVaDownloadLinkMap = updateCheckResponse.getProductVersionVmwareTransporterVaDownloadLinkMap();
		final String currentProductVersion = VersionService.getProductVersion()
			.getShortVersion();

		// A missing map and a missing entry for the current short version are reported with
		// separate messages.
		if (productVersionVmwareTransporterVaDownloadLinkMap == null) {
			throw new PackageStorageException(Lang.get("services.transporter.storage.va.no.download.link1"));
		}

		if (!productVersionVmwareTransporterVaDownloadLinkMap.containsKey(currentProductVersion)) {
			throw new PackageStorageException(Lang.get("services.transporter.storage.va.no.download.link2"));
		}

		return productVersionVmwareTransporterVaDownloadLinkMap.get(currentProductVersion);
	}


}
