package com.company.product.hypervisors.shared.vmware.guest;

import com.company.product.hypervisors.shared.vmware.guest.call.GuestProgramExecutionResponse;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenterHostInfo;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;
import com.vmware.vim25.FileTransferInformation;
import com.vmware.vim25.GuestFileAttributes;
import com.vmware.vim25.GuestProcessInfo;
import com.vmware.vim25.GuestProgramSpec;
import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.mo.GuestFileManager;
import com.vmware.vim25.mo.GuestOperationsManager;
import com.vmware.vim25.mo.GuestProcessManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.RemoteException;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * <p>
 *     This class is responsible of providing the guest operations over the virtual machines.
 *     This includes starting/stopping a program, uploading/downloading a file to a virtual machine and more...
 * </p>
 */
@Component
public class GuestOperationService
{
	//
	// Members
	//

	// General
	@Autowired
	private GenericResolver gr;
	/**
	 * Used to log a folder that already existed before it is recreated.
	 */
	@Autowired
	@Qualifier("AlerterJobs")
	protected Alerter alerter;

	// Constants
	private static final String FILE_ALREADY_EXISTS = "FileAlreadyExists";
	/**
	 * Content type used for raw file uploads.
	 */
	private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
	/**
	 * Host placeholder that vSphere may put in file transfer URLs.
	 */
	private static final String TARGET_HOST_TOKEN = "*";

	//
	// Code
	//

	/**
	 * Start a program in the guest
	 *
	 * @param vm M.D. of the virtual machine
	 * @param credential M.D. of the credential
	 * @param programPath the path to the program
	 * @param arguments the arguments to the program
	 * @return the exit code of the program
	 * @throws Exception in case of any exception
	 */
	public Integer startProgramInGuest(Identifiable vm,
									   Identifiable credential,
									   String programPath,
									   String arguments,
									   @N StopListener stopListener) throws Exception {
		// Get the relevant data
		GuestOperationExecutionInfo gei = getGuestOperationExecutionInfo((VirtualMachine) vm, (Credential) credential);
		// Prepare VmWare connection
		try (ServiceInstance si = VmwareUtils.createServiceInstance(gei.getHostInfo())) {
			// The connection stays open for the whole wait loop and is closed only when the
			// program has finished, been stopped or timed out.
			return startProgramInGuestInner(si, gei, programPath, arguments, stopListener);
		}
	}

	/**
	 * Start a program in the guest, and return the exit code
	 * @param serviceInstance vmWare session
	 * @param gei data
	 * @param programPath path to the program
	 * @param arguments arguments to the program
	 * @return the exit code of the program
	 * @throws Exception
	 * 		In case of any exception
	 */
	private Integer startProgramInGuestInner(ServiceInstance serviceInstance,
											 GuestOperationExecutionInfo gei,
											 String programPath,
											 String arguments,
											 @N StopListener stopListener) throws Exception {
		// Get a handle to the virtual machine
		com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(gei.getMorId(), serviceInstance);
		// Get the guest process manager
		GuestOperationsManager gom = serviceInstance.getGuestOperationsManager();
		// The process manager is bound to this VM and this session only.
		GuestProcessManager gpm = gom.getProcessManager(vmwareVm);

		// Prepare the guest program spec
		GuestProgramSpec spec = new GuestProgramSpec();
		spec.setProgramPath(programPath);
		// All arguments go in one string, passed to the guest as given.
		spec.setArguments(arguments);

		// Start the program in guest. Returns the pid of the program
		long pid = gpm.startProgramInGuest(gei.getNpa(), spec);

		// Milliseconds of sleep so far, compared against the 4-hour limit in the loop below.
		int timeSpent = 0;
		// Wait for the program to finish
		Integer exitCode = null;
		// The first exit-code check happens only after the first 5-second sleep, so every call
		// lasts at least 5 seconds even for a program that ends at once.
		while (true) {
			// Wait 5 seconds
			Thread.sleep(5000L);
			// Elapsed time counts only the sleeps, not the time spent in each poll, so the 4-hour
			// limit (14400000 ms, about 2880 polls of 5 seconds) is a lower bound on real time.
			timeSpent += 5000;
			// Get the exit code
			exitCode = getExitCode(gpm, gei.getNpa(), pid);
			// Need to exit? (timeout of 4 hours, or stopped)
			if (timeSpent > 14400000 || (stopListener != null && stopListener.isStopped())) {
				// Kill the program
				gpm.terminateProcessInGuest(gei.getNpa(), pid);
				// Break
				break;
			}
			// Need to return?
			if (exitCode != null) {
				// A non-null exit code means the guest reported the process as finished.
				break;
			}
		}

		// This is null when the loop ended by timeout or stop before the guest reported an exit
		// code; callers must accept a null Integer.
		return exitCode;
	}

	/**
	 * Start a program in the guest, and return its exit code and its combined stdout and stderr.
	 *
	 * @param vm M.D. of the virtual machine
	 * @param credential the credential
	 * @param programPath the path to the program
	 * @param arguments the arguments to the program
	 * @return the exit code and the output of the program
	 * @throws Exception in case of any exception
	 */
	public GuestProgramExecutionResponse startProgramInGuestAndGetOutput(Identifiable vm,
																		 Identifiable credential,
																		 String programPath,
																		 String arguments,
																		 @N ProgressListener pl) throws Exception {
		// Get the relevant data
		GuestOperationExecutionInfo gei = getGuestOperationExecutionInfo((VirtualMachine) vm, (Credential) credential);
		// Prepare VmWare connection
		try (ServiceInstance si = VmwareUtils.createServiceInstance(gei.getHostInfo())) {

		// Create a temp file to save the output
		String tempFilePath = createTempFile(si, gei);
		// Add the redirect and 2>&1 to arguments
		arguments = arguments + " > " + tempFilePath + " 2>&1";
		// Start the program
		Integer exitCode = startProgramInGuestInner(si, gei, programPath, arguments, pl);

		// Download the file
		String output = downloadFileInner(si, gei, tempFilePath);

		// Return the output
		return new GuestProgramExecutionResponse().setExitCode(exitCode).setOutput(output);
		}
	}

	/**
	 * Creates a temp file, and returns it's location
	 *
	 * @param serviceInstance vmWare session
	 * @param gei data
	 * @return the temp file location
	 * @throws RemoteException
	 * 		In case of any exception
	 */
	private String createTempFile(ServiceInstance serviceInstance, GuestOperationExecutionInfo gei) throws RemoteException {
		// Get a handle to the virtual machine
		com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(gei.getMorId(), serviceInstance);
		// Get the guest file manager
		GuestOperationsManager gom = serviceInstance.getGuestOperationsManager();
		// Returns the guest path of the newly created temporary file.
		GuestFileManager gfm = gom.getFileManager(vmwareVm);
		// Create a temp file in the guest
		return gfm.createTemporaryFileInGuest(gei.getNpa(), "", "", "");
	}

	/**
	 * Uploads a file from the server
	 *
	 * @param vm M.D. of the virtual machine
	 * @param credential M.D. of the credential
	 * @param stream the stream of the file (taken from the server)
	 * @param pathInGuest the path to upload this file to (on the target guest).
	 * @throws Exception
	 * 		In case of any exception in the upload
	 */
	public void uploadFile(Identifiable vm, Identifiable credential, InputStream stream, String pathInGuest) throws Exception {
		// Get the relevant data
		GuestOperationExecutionInfo gei = getGuestOperationExecutionInfo((VirtualMachine) vm, (Credential) credential);
		// Helpful string
		String path = null;
		// Any Throwable, Errors included, is wrapped with the transfer URL in the message. That
		// URL is still null if the failure happens before the transfer starts.
		try {
			// Open connection
			try (ServiceInstance si = VmwareUtils.createServiceInstance(gei.getHostInfo())) {
				// Get a handle to the virtual machine
				com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(gei.getMorId(), si);
				// Get the guest file manager
				GuestOperationsManager gom = si.getGuestOperationsManager();
				// Bound to this session; it is not used after the session closes.
				GuestFileManager gfm = gom.getFileManager(vmwareVm);

				// Read the file size
				byte[] data = IOUtils.toByteArray(stream);
				long size = data.length;
				// Initiate file transfer
				path = gfm.initiateFileTransferToGuest(gei.getNpa(), pathInGuest, new GuestFileAttributes(), size, true);
				// Fix path if necessary
				path = getPath(si, path);

				// Connect to URL
				HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
				// The guest transfer URL accepts the file body as an HTTP PUT.
				connection.setRequestMethod("PUT");
				connection.setDoOutput(true);
				// The file is sent as raw bytes.
				connection.setRequestProperty("Content-Type", APPLICATION_OCTET_STREAM);
				// Content-Length uses the same size value that was announced when the transfer was
				// started, so the two agree.
				connection.setRequestProperty("Content-Length", Long.toString(size));
				// The whole body is written before getResponseCode is called below; that call is
				// what completes the request and waits for the answer.
				OutputStream outputStream = connection.getOutputStream();

				// Copy the stream to the URL
				outputStream.write(data);

				// Make sure it actually works
				int responseCode = connection.getResponseCode();

				// Close connection
				connection.disconnect();

				if (responseCode < 200 || responseCode >= 300) {
					throw new Exception("HTTP status " + responseCode);
				}
			}
		}
		// In case of any exception...
		catch (Throwable t) {
			// Wrap exception
			throw new Exception(Lang.get("vmware.guest.operations.failed.upload", path, t.getMessage()), t);
		}
	}

	/**
	 * Downloads a file from the guest (as string)
	 *
	 * @param vm M.D. of the virtual machine
	 * @param pathInGuest path to the file to download from the guest
	 * @return the contents of the file
	 * @throws Exception
	 * 		In case of any exception in the download
	 */
	public String downloadFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
		// Get the relevant data
		GuestOperationExecutionInfo gei = getGuestOperationExecutionInfo((VirtualMachine) vm, (Credential) credential);
		// Get a connection
		try (ServiceInstance si = VmwareUtils.createServiceInstance(gei.getHostInfo())) {
			return downloadFileInner(si, gei, pathInGuest);
		}
	}

	/**
	 * Downloads a file as a string
	 *
	 * @param serviceInstance
	 * 		vmWare session
	 * @param gei
	 * 		data
	 * @param pathInGuest
	 * 		path to download
	 * @return the contents of the file as a string
	 * @throws Exception
	 * 		In case of any exception
	 */
	private String downloadFileInner(ServiceInstance serviceInstance,
									 GuestOperationExecutionInfo gei,
									 String pathInGuest) throws Exception {
		// Get a handle to the virtual machine
		com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(gei.getMorId(), serviceInstance);
		// Get the guest file manager
		GuestOperationsManager gom = serviceInstance.getGuestOperationsManager();
		// Bound to this session; it is not used after the session closes.
		GuestFileManager gfm = gom.getFileManager(vmwareVm);

		// Initiate file transfer from guest
		FileTransferInformation fti = gfm.initiateFileTransferFromGuest(gei.getNpa(), pathInGuest);
		// The URL may carry '*' as its host; it is rewritten before use.
		String url = fti.getUrl();
		// Fix host name if necessary
		url = getPath(serviceInstance, url);

		// Create url and connection
		URL uri = new URL(url);
		// Retrieve the file...
		try (InputStream inputStream = uri.openStream()) {
			// The whole file is read into memory as one String.
			return StreamUtils.readStream(inputStream);
		}
	}

	/**
	 * Downloads a file from the guest into the given output stream
	 *
	 * @param vm M.D. of the virtual machine
	 * @param pathInGuest path to the file to download from the guest
	 * @param stream target to download the data into
	 * @return the number of bytes copied
	 * @throws Exception
	 * 		In case of any exception in the download
	 */
	public int downloadFileToOutputStream(Identifiable vm,
										   Identifiable credential,
										   String pathInGuest,
										   OutputStream stream) throws Exception {
		// Get the relevant data
		GuestOperationExecutionInfo gei = getGuestOperationExecutionInfo((VirtualMachine) vm, (Credential) credential);
		// Get a connection
		try (ServiceInstance si = VmwareUtils.createServiceInstance(gei.getHostInfo())) {
			// The session is closed after the copy ends, so the download must finish within this
			// call.
			return downloadFileToOutputStreamInner(si, gei, pathInGuest, stream);
		}
	}


	/**
	 * Downloads a file into the given output stream
	 *
	 * @param serviceInstance
	 * 		vmWare session
	 * @param gei
	 * 		data
	 * @param pathInGuest
	 * 		path to download
	 * @param outputStream
	 * 		target to download the data into
	 * @return the number of bytes copied
	 * @throws Exception
	 * 		In case of any exception
	 */
	private int downloadFileToOutputStreamInner(ServiceInstance serviceInstance,
									 GuestOperationExecutionInfo gei,
									 String pathInGuest,
									 OutputStream outputStream) throws Exception {
		// Get a handle to the virtual machine
		com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(gei.getMorId(), serviceInstance);
		// Get the guest file manager
		GuestOperationsManager gom = serviceInstance.getGuestOperationsManager();
		// Bound to this session; it is not used after the session closes.
		GuestFileManager gfm = gom.getFileManager(vmwareVm);

		// Initiate file transfer from guest
		FileTransferInformation fti = gfm.initiateFileTransferFromGuest(gei.getNpa(), pathInGuest);
		// The URL may carry '*' as its host; it is rewritten before use.
		String url = fti.getUrl();
		// Fix host name if necessary
		url = getPath(serviceInstance, url);

		// Create url and connection
		URL uri = new URL(url);
		// Retrieve the file...
		try (InputStream inputStream = uri.openStream()) {
			// Commons IO copy returns -1 instead of the byte count when more than
			// Integer.MAX_VALUE bytes were copied.
			return IOUtils.copy(inputStream, outputStream);
		}
	}

	/**
	 * Deletes a folder recursively on the guest machine.
	 *
	 * @param vm M.D. of the virtual machine.
	 * @param credential M.D. of the credential.
	 * @param pathInGuest path to the folder to delete.
	 * @throws Exception In case of any exception.
	 */
	public void deleteFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
		// Get the relevant data
		GuestOperationExecutionInfo gei = getGuestOperationExecutionInfo((VirtualMachine) vm, (Credential) credential);
		// Get a connection
		try (ServiceInstance serviceInstance = VmwareUtils.createServiceInstance(gei.getHostInfo())) {
			// Get a handle to the virtual machine
			com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(gei.getMorId(), serviceInstance);
			// Get the guest file manager
			GuestOperationsManager gom = serviceInstance.getGuestOperationsManager();
			// Bound to this session, which is closed when this method returns.
			GuestFileManager gfm = gom.getFileManager(vmwareVm);
			// Delete the directory
			gfm.deleteDirectoryInGuest(gei.getNpa(), pathInGuest, true);
		}
	}

	/**
	 * Creates a folder.
	 *
	 * @param vm M.D. of the VM
	 * @param credential M.D. of the credential
	 * @param pathInGuest path to the folder to create
	 * @throws Exception in case of any exception
	 */
	public void createFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
		// Get the relevant data
		GuestOperationExecutionInfo gei = getGuestOperationExecutionInfo((VirtualMachine) vm, (Credential) credential);
		// Get a connection
		try (ServiceInstance serviceInstance = VmwareUtils.createServiceInstance(gei.getHostInfo())) {
			// Get a handle to the virtual machine
			com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(gei.getMorId(), serviceInstance);
			// Get the guest file manager
			GuestOperationsManager gom = serviceInstance.getGuestOperationsManager();
			// The same manager is used again for the second create attempt after a delete.
			GuestFileManager gfm = gom.getFileManager(vmwareVm);
			// Make the directory
			try {
				// Parent directories are created as needed.
				gfm.makeDirectoryInGuest(gei.getNpa(), pathInGuest, true);
			} catch (RemoteException e) {
				// The root cause is matched by the simple class name of the fault, so any
				// exception type with that name counts as an existing folder.
				if (FILE_ALREADY_EXISTS.equals(Utils.getRootCause(e).getClass().getSimpleName())) {
					// The fault is still logged even though it is handled here.
					alerter.error(e);
					// Delete the directory
					deleteFolder(vm, credential, pathInGuest);
					// Create again
					gfm.makeDirectoryInGuest(gei.getNpa(), pathInGuest, true);
				}
				else {
					// Any other remote fault reaches the caller unchanged.
					throw e;
				}
			}
		}
	}

	/**
	 * Downloads a file from the guest into the given output stream
	 *
	 * @param vm M.D. of the virtual machine
	 * @param pathInGuest path to the file to download from the guest
	 * @param stream target to download the data into
	 * @throws Exception
	 * 		In case of any exception in the download
	 */
	public void downloadFile(Identifiable vm, Identifiable credential, String pathInGuest, OutputStream stream) throws Exception {
		// Get the relevant data
		GuestOperationExecutionInfo gei = getGuestOperationExecutionInfo((VirtualMachine) vm, (Credential) credential);
		// Get a connection
		try (ServiceInstance si = VmwareUtils.createServiceInstance(gei.getHostInfo())) {
			// Uses the four-argument inner overload, which streams without returning a byte count.
			downloadFileInner(si, gei, pathInGuest, stream);
		}
	}

	/**
	 * Read the value for each of the names. Returns an array which holds the values. Names that aren't found will have NULL as their values.
	 *
	 * @param vm Managed Id represents the VM
	 * @param names environment variable names to read values for
	 * @return array of values, in the same order as the names. Variable names that aren't found will have NULL as their values.
	 * @throws Exception in case of any exception
	 */
	public String[] readEnvironmentVariableInGuest(Identifiable vm, Identifiable credential, String[] names) throws Exception {
		// Get the relevant data
		GuestOperationExecutionInfo gei = getGuestOperationExecutionInfo((VirtualMachine) vm, (Credential) credential);
		// Get a connection
		try (ServiceInstance serviceInstance = VmwareUtils.createServiceInstance(gei.getHostInfo())) {
			// Get a handle to the virtual machine
			com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(gei.getMorId(), serviceInstance);
			// Get the guest process manager
			GuestOperationsManager gom = serviceInstance.getGuestOperationsManager();
			// Values come back in the order of names, with null for names that are not found.
			GuestProcessManager gpm = gom.getProcessManager(vmwareVm);
			// Execute the method and return
			return gpm.readEnvironmentVariableInGuest(gei.getNpa(), names);
		}
	}

	/**
	 * Creates an empty file.
	 *
	 * @param vm M.D. of the VM
	 * @param credential M.D. of the credential
	 * @param pathInGuest path to the file to create
	 * @throws Exception in case of any exception
	 */
	public void createEmptyFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
		// Get the relevant data
		GuestOperationExecutionInfo gei = getGuestOperationExecutionInfo((VirtualMachine) vm, (Credential) credential);
		// Get a connection
		try (ServiceInstance serviceInstance = VmwareUtils.createServiceInstance(gei.getHostInfo())) {
			// Create the file as a temporary file
			String tempFileName = createTempFile(serviceInstance, gei);
			// Get a handle to the virtual machine
			com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(gei.getMorId(), serviceInstance);
			// Get the guest file manager
			GuestOperationsManager gom = serviceInstance.getGuestOperationsManager();
			// The temporary file is moved without overwriting, so an existing file at pathInGuest
			// makes the move fail.
			GuestFileManager gfm = gom.getFileManager(vmwareVm);
			// Move it to the new location
			gfm.moveFileInGuest(gei.getNpa(), tempFileName, pathInGuest, false);
		}
	}

	/*
	 * Private Code
	 */

	/**
	 * Get the program in-guest's exit code
	 *
	 * @param gpm the guest process manager
	 * @param npa authentication data for the guest
	 * @param pid the pid of the process
	 * @return the exit code, or null if the process wasn't found or hasn't finished yet
	 * @throws Exception in case of any exception
	 */
	private Integer getExitCode(GuestProcessManager gpm, NamePasswordAuthentication npa, long pid) throws Exception {
		// Get the process which matches the pid
		GuestProcessInfo[] processes = gpm.listProcessesInGuest(npa, new long[] {pid});

		// Found the process?
		return (processes != null && processes.length > 0) ? processes[0].getExitCode() : null;
	}

	/**
	 * Return a {@link GuestOperationExecutionInfo} , which holds information needed to perform a guest operation on the target M.D. of the vm
	 */
	private GuestOperationExecutionInfo getGuestOperationExecutionInfo(VirtualMachine vm, Credential credential) throws Exception {
		// A lambda cannot assign local variables, so the results are stored into this holder from
		// inside gr.read.
		GuestOperationExecutionInfo result = new GuestOperationExecutionInfo();
		// The VM is reattached and all of its fields are read inside this read block, before the
		// holder is filled.
		gr.read(() -> {
			// Reattach the entities
			VirtualMachine localVm = gr.reattach(vm);

			// Temp helper
			String morId = null;
			VmwareHostInfo hostInfo = null;

			// VMWare based system?
			if (localVm instanceof com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) {
				hostInfo = VmwareUtils.toHostInfo(gr,
						(com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) localVm);
				morId = ((com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) localVm).getMorId();
			}
			// VCloud based system?
			else if (localVm instanceof com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine) {
				// Get the vCenter host info
				VirtualCenterHostInfo vcloudHostInfo = VcloudUtils.toVcenterHostInfo(gr,
						(com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine) localVm);
				morId = ((com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine) localVm).getMorId();
				// A vCloud VM is reached through its vCenter host, so that host's address and
				// login are turned into a VMware host info here.
				hostInfo = new VmwareHostInfo(
						vcloudHostInfo.getHost(),
						vcloudHostInfo.getPort(),
						vcloudHostInfo.getUsername(),
						vcloudHostInfo.getPassword(),
						false,
						null);
			} else {
				// Any other VM type cannot run guest operations.
				throw new FeatureNotSupportedException();
			}

			// Create the password authentication
			NamePasswordAuthentication npa = new NamePasswordAuthentication();
			// These are the guest login details, separate from the host login kept in hostInfo.
			npa.setUsername(credential.getUsername());
			npa.setPassword(credential.getPassword());

			// Return as a holder
			result
					.setMorId(morId)
					.setHostInfo(hostInfo)
					.setNpa(npa);
		});

		// Filled by the read block above; an exception thrown inside that block means this line is
		// never reached.
		return result;
	}

	/**
	 * Downloads a file from the guest into the given output stream
	 *
	 * @param serviceInstance vmWare session
	 * @param pathInGuest path to the file to download from the guest
	 * @param outputStream the stream to download into
	 * @throws Exception in case of any exception in the download
	 */
	private void downloadFileInner(ServiceInstance serviceInstance, GuestOperationExecutionInfo gei, String pathInGuest, OutputStream outputStream) throws Exception {
		// Get a handle to the virtual machine
		com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(gei.getMorId(), serviceInstance);
		// Get the guest file manager
		GuestOperationsManager gom = serviceInstance.getGuestOperationsManager();
		GuestFileManager gfm = gom.getFileManager(vmwareVm);

		// Initiate file transfer from guest
		FileTransferInformation fti = gfm.initiateFileTransferFromGuest(gei.getNpa(), pathInGuest);
		// The URL may carry '*' as its host; it is rewritten before use.
		String url = fti.getUrl();
		// Fix host name if necessary
		url = getPath(serviceInstance, url);

		// Create url and connection
		URL uri = new URL(url);
		// Retrieve the file...
		try (InputStream inputStream = uri.openStream()) {
			// Copies without counting; the caller keeps ownership of outputStream and it is not
			// closed here.
			StreamUtils.copyStream(inputStream, outputStream);
		}
	}

	/**
	 * Fixes the given path by replacing the '*' host token with the IP of the connected server.
	 *
	 * @param serviceInstance VMWare connection
	 * @param path path to fix
	 * @return the fixed path
	 */
	private String getPath(ServiceInstance serviceInstance, String path) {
		// The path must not be null; there is no null check before contains.
		if (path.contains(TARGET_HOST_TOKEN)) {
			// String.replace swaps every '*' in the URL, not only the host part, for the address
			// of the server this session is connected to. The transfer URL from vSphere may use
			// '*' as its host to mean that server.
			path = path.replace(TARGET_HOST_TOKEN, serviceInstance.getServerConnection().getIp());
		}
		return path;
	}

}
