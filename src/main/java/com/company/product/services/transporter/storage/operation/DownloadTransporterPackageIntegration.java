/*
 * Base class for transporter package downloaders. It supplies the injected alerter, operation
 * service and update-check service, plus helpers that register, look up and unregister an
 * operation under the key from the subclass's getOperationUuid. Each helper calls the operation
 * service inside a RunAsClosure run with runAsMasterNoException. Subclasses register under LOCK
 * and download, while other callers use waitForDownloadTransporterOperation to poll until the
 * operation is unregistered. LOCK is static, so all subclasses synchronize on the same object even
 * though their operation keys differ.
 */
package com.company.product.services.transporter.storage.operation;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.home.updateCheck.UpdateCheckService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_OS;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.operations.DownloadDependencyOperation;
import com.company.product.services.transporter.storage.operations.DownloadTransporterPackageOperation;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class DownloadTransporterPackageIntegration {


	@Autowired
	@Qualifier("AlerterTransporter")
	protected Alerter alerter;

	@Autowired
	protected OperationService operationService;

	@Autowired
	protected UpdateCheckService updateCheckService;


	/**
	 * The interval between polls of the running operation, in milliseconds.
	 */
	private static final long WAIT_CHECK_DOWNLOAD_PACKAGE = 30000; // 30s
	protected static final Object LOCK = new Object();


	public abstract void run(final File targetFile, final PACKAGE_OS packageOs, final ProgressListener progressListener) throws PackageStorageException;

	public abstract void runForDependentFile(final File targetFile, final PACKAGE_OS packageOs, final ProgressListener progressListener) throws PackageStorageException;

	public abstract void validatePackage(final File packageFile) throws PackageStorageException;

	public abstract String getOperationUuid();

	public abstract boolean isDownloadSupported(final String fileName);


	/**
	 * Returns null when nothing is registered under this subclass's key; callers use that to
	 * decide whether to start a download or to wait.
	 */
	protected Operation getOperation() {
		return new RunAsClosure() {

			@SuppressWarnings("unchecked")
			@Override
			public <T> T execute() {
				return (T) operationService.get(getOperationUuid());
			}

		}.runAsMasterNoException();
	}


	protected void unregisterOperation() {
		new RunAsClosure() {

			@Override
			public <T> T execute() {
				operationService.unregister(getOperationUuid());
				return null;
			}

		}.runAsMasterNoException();
	}


	protected void registerOperation(final ProgressListener progressListener) {
		final DownloadTransporterPackageOperation operation = new DownloadTransporterPackageOperation(getOperationUuid(), Lang.get("services.transporter.storage.operation.name"), progressListener);
		new RunAsClosure() {

			@Override
			public <T> T execute() throws Exception {
				operationService.register(operation);
				return null;
			}

		}.runAsMasterNoException();
	}


	protected void registerDependencyOperation(final ProgressListener progressListener) {
		// This registers under the same key as registerOperation, so while it is registered,
		// getOperation reports a running operation for this subclass.
		final DownloadDependencyOperation operation = new DownloadDependencyOperation(getOperationUuid(), Lang.get("services.transporter.dependency.operation.name"), progressListener);
		new RunAsClosure() {

			@Override
			public <T> T execute() throws Exception {
				operationService.register(operation);
				return null;
			}

		}.runAsMasterNoException();
	}


	protected void waitForDownloadTransporterOperation(final ProgressListener progressListener) throws InterruptedException, ExecutionStoppedException {
		// The stop check runs before each sleep, so a stop request is noticed within one 30-second
		// interval; every waiter sleeps at least once, even if the owner has already finished.
		for (; ; ) {

			progressListener.assertNotStopped();

			Thread.sleep(WAIT_CHECK_DOWNLOAD_PACKAGE);

			Operation operation = getOperation();
			// The loop ends only when the owner unregisters; an interrupt during the sleep throws
			// InterruptedException to the caller.
			if (operation == null) {
				break;
			}

			// The owner's current progress is copied into this caller's listener, so a waiting
			// caller shows the same progress as the download it waits on.
			progressListener.report(operation.getProgressListener()
				.getCurrentProgress());
		}
	}

}
