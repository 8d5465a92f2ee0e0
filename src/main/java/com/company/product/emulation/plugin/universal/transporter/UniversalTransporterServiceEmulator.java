/*
 * Implements the transporter service without any remote agent: reachability is decided by name
 * resolution, and identity values are derived from host and port so they stay stable across
 * probes. Per-transporter certificates are generated once and kept as files, and uploaded files
 * are kept per host, both under the plugin local storage. executeCommand reads those uploaded
 * files back for a quoted type or cat command and only logs and echoes any other command. Log and
 * metadata collection write zip archives to the caller's output stream, which closing the archive
 * also closes.
 */
package com.company.product.emulation.plugin.universal.transporter;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.indexing.call.IndexFilesRequest;
import com.company.product.api.plugin.features.indexing.model.FileIndexingTask;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectTransporterFilesRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.call.UploadFileRequest;
import com.company.product.api.plugin.features.transporter.model.AvailabilityInfo;
import com.company.product.api.plugin.features.transporter.model.CapabilityInfo;
import com.company.product.api.plugin.features.transporter.model.ProbeHostsResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Emulated transporters. A transporter answers when its host name resolves; its identity (uuid,
 * BIOS serial) follows from its address, and its certificate is made once and kept under the
 * plugin storage, so a transporter looks the same every time it is probed. A transporter also
 * stands in for a machine and its agent: the files uploaded to a host are kept under the plugin
 * storage, and a command that prints a file (type, cat) reads them back; other commands are logged,
 * not run. Collected logs and metadata come back as zip files.
 */
public class UniversalTransporterServiceEmulator implements TransporterService
{
	/**
	 * Both folder names are resolved under the plugin local storage from ProductMetadataService.
	 */
	private static final String CERTIFICATES_FOLDER = "emulator-transporters";
	private static final String HOSTS_FOLDER = "emulator-hosts";
	/**
	 * Must match the whole last argument, such as type "C:\a.txt" or cat "/etc/x"; group 1 is the
	 * path between the quotes.
	 */
	private static final Pattern PRINT_FILE = Pattern.compile("(?:type|cat) \"(.+)\"");
	/**
	 * 3650 days in milliseconds, used as the lifetime of a generated certificate.
	 */
	private static final long CERTIFICATE_VALIDITY_MS = TimeUnit.DAYS.toMillis(3650);

	private final LogService ls;
	private final ProductMetadataService pms;
	@SuppressWarnings("unused")
	private final LocalizationService locs;

	public UniversalTransporterServiceEmulator(LogService ls, ProductMetadataService pms, LocalizationService locs)
	{
		this.ls = ls;
		this.pms = pms;
		this.locs = locs;
	}

	@Override
	public ProbeTransporterResponse probeTransporter(ProbeTransporterRequest request) throws GenericException
	{
		TransporterHostInfo transporter = request.getTransporter();
		if (!resolves(transporter.getHost()))
		{
			// An unresolvable host is reported in the response rather than thrown.
			return new ProbeTransporterResponse(TransporterConstants.TRANSPORTER_CONNECTION_ERROR.HOST_UNREACHABLE);
		}
		try
		{
			X509Certificate certificate = getCertificate(transporter);
			String address = transporter.getHost() + ":" + transporter.getPort();
			return new ProbeTransporterResponse()
					.setAvailable(true)
					.setUuid(UUID.nameUUIDFromBytes(("transporter:" + address).getBytes(StandardCharsets.UTF_8)).toString())
					.setBiosSerialNumber(UUID.nameUUIDFromBytes(("bios:" + transporter.getHost()).getBytes(StandardCharsets.UTF_8)).toString())
					.setVersion(pms.getProductMetadata().getVersion())
					.setFingerprint(HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())))
					.setCertificate(certificate)
					.setCapabilityInfo(getCapabilityInfo());
		}
		catch (Exception e)
		{
			// Any failure, from key generation to file I/O, is wrapped in one GenericException.
			throw new GenericException(e);
		}
	}

	@Override
	public ProbeHostsResponse probeHosts(TransporterHostInfo transporter, List<HostInfo> hosts)
	{
		Map<String, AvailabilityInfo> availability = new HashMap<>();
		for (HostInfo host : hosts)
		{
			boolean available = resolves(host.getHost());
			// Results are keyed by host name, so a host listed twice keeps only its last entry.
			availability.put(host.getHost(), new AvailabilityInfo().setAvailable(available).setError(available ? null : "unknown host " + host.getHost()));
		}
		return new ProbeHostsResponse().setTransporterAvailable(resolves(transporter.getHost())).setAvailabilityInfo(availability);
	}

	@Override
	public void collectTransporterLogs(CollectTransporterFilesRequest request) throws GenericException
	{
		String log = "Emulated transporter " + request.getTransporter().getName() + " at " + request.getTransporter().getHost() + ": no log entries\n";
		writeZip(request.getOutputStream(), "transporter.log", new ByteArrayInputStream(log.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * The metadata of the emulated repositories kept under the plugin storage.
	 */
	@Override
	public void collectTransporterRepositoryMetadata(CollectTransporterFilesRequest request) throws GenericException
	{
		// listFiles returns null when the folder is missing; the check below then leaves an empty
		// zip.
		File[] repositories = new File(pms.getProductMetadata().getPluginLocalStorage(), "emulator-repositories").listFiles(File::isDirectory);
		try (ZipOutputStream zip = new ZipOutputStream(request.getOutputStream()))
		{
			if (repositories != null)
			{
				for (File repository : repositories)
				{
					File metadata = new File(repository, UniversalRepositoryServiceEmulator.METADATA_FILE_NAME);
					if (metadata.exists())
					{
						// Each entry is named "<repository folder>/<metadata file name>", so
						// metadata files of different repositories do not clash.
						zip.putNextEntry(new ZipEntry(repository.getName() + "/" + metadata.getName()));
						Files.copy(metadata.toPath(), zip);
						zip.closeEntry();
					}
				}
			}
		}
		catch (IOException e)
		{
			throw new GenericException(e);
		}
	}

	/**
	 * Facts about the machine this emulator runs on, as JSON.
	 */
	@Override
	public String collectHostInfo(TransporterHostInfo transporter)
	{
		CollectHostInfoResponse info = new CollectHostInfoResponse()
				.setOsType(System.getProperty("os.name").toLowerCase().startsWith("windows") ? CollectHostInfoResponse.OS_TYPE.WINDOWS : CollectHostInfoResponse.OS_TYPE.LINUX)
				.setOsName(System.getProperty("os.name"))
				.setOsVersion(System.getProperty("os.version"))
				.setHostName(transporter.getHost())
				.setMemorySize(Runtime.getRuntime().maxMemory());
		// A single CPU entry whose core count is the number of processors available to the JVM.
		info.getCpus().add(new CollectHostInfoResponse.Cpu().setArchitecture(System.getProperty("os.arch"))
				.setCoreCount(Runtime.getRuntime().availableProcessors()));
		return new Gson().toJson(info);
	}

	@Override
	public CollectNasInfoResponse collectNasInfo(CollectNasInfoRequest request)
	{
		boolean reachable = resolves(request.getHostName());
		return new CollectNasInfoResponse().setSuccess(reachable)
				.setException(reachable ? null : new UnknownHostException(request.getHostName()));
	}

	@Override
	public ExecuteCommandResponse executeCommand(ExecuteCommandRequest request) throws GenericException
	{
		String[] arguments = request.getArguments();
		// Only the last argument is matched; null or no arguments give an empty string, which
		// never matches.
		Matcher print = PRINT_FILE.matcher(arguments == null || arguments.length == 0 ? "" : arguments[arguments.length - 1]);
		if (print.matches())
		{
			File file = getHostFile(request.getTransporter(), print.group(1));
			if (!file.isFile())
			{
				// A print of a file never uploaded fails with exit code 1 and writes nothing.
				return new ExecuteCommandResponse(ExecuteCommandResponse.RESULT.FAILED, 1);
			}
			try
			{
				Files.copy(file.toPath(), request.getOutputStream());
				return new ExecuteCommandResponse(ExecuteCommandResponse.RESULT.SUCCESS, 0);
			}
			catch (IOException e)
			{
				throw new GenericException(e);
			}
		}
		// The echoed line ends in a newline for the output stream; the log line is trimmed of it.
		String line = "Emulator: " + request.getCommand() + (request.getArguments() == null ? "" : " " + String.join(" ", request.getArguments())) + "\n";
		ls.getDefaultLogger().info(line.trim() + " (not run on " + request.getTransporter().getHost() + ")");
		if (request.getOutputStream() != null)
		{
			try
			{
				request.getOutputStream().write(line.getBytes(StandardCharsets.UTF_8));
			}
			catch (IOException e)
			{
				throw new GenericException(e);
			}
		}
		return new ExecuteCommandResponse(ExecuteCommandResponse.RESULT.SUCCESS, 0);
	}

	/**
	 * Emulated backups hold no files, so every volume's index is empty.
	 */
	@Override
	public ExecuteCommandResponse executeFileIndexing(IndexFilesRequest request)
	{
		for (FileIndexingTask task : request.getFileIndexingTasks())
		{
			// Checked before each task, so tasks already handled stay reported and complete is not
			// called when stopped.
			if (request.getStopListener() != null && request.getStopListener().isStopped())
			{
				return new ExecuteCommandResponse(ExecuteCommandResponse.RESULT.STOPPED, null);
			}
			// Each volume gets an empty index and a progress report of zero.
			request.getListener().consumeDiskIndex(task.getVolumeUuid(), new ArrayList<>());
			request.getListener().reportProgress(System.currentTimeMillis(), 0);
		}
		request.getListener().complete();
		return new ExecuteCommandResponse(ExecuteCommandResponse.RESULT.SUCCESS, 0);
	}

	@Override
	public void uploadFile(UploadFileRequest request) throws GenericException
	{
		// Uses the same mapping as executeCommand, so a file uploaded to C:\X is read back by type
		// "c:\x".
		File file = getHostFile(request.getTransporter(), request.getTargetPath());
		try (InputStream in = request.getInputStream())
		{
			file.getParentFile().mkdirs();
			// REPLACE_EXISTING makes a repeated upload overwrite the kept file; the returned size
			// is only logged.
			long size = Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			ls.getDefaultLogger().info("Emulator: received " + size + " bytes for " + request.getTargetPath() + " on " + request.getTransporter().getHost());
		}
		catch (IOException e)
		{
			throw new GenericException(e);
		}
	}

	@Override
	public void runPendingTransporterRequest(TransporterHostInfo transporter, String request)
	{
		ls.getDefaultLogger().info("Emulator: pending request on " + transporter.getHost() + " done: " + request);
	}

	/**
	 * An emulated transporter runs on this machine, so it reports this machine's OS; it offers
	 * every feature, since the emulators stand in for all hypervisors, repositories and recoveries.
	 */
	private static CapabilityInfo getCapabilityInfo()
	{
		String osName = System.getProperty("os.name").toLowerCase();
		return new CapabilityInfo()
				.setOs(osName.startsWith("windows") ? "WINDOWS" : "LINUX")
				.setFreeBsd(osName.contains("freebsd"))
				.setDirectConnectSupport(true)
				.setExecuteCommandSupport(true)
				.setVmwarevSphereSupport(true)
				.setVmwarevSpherePre55Support(true)
				.setMsHypervSupport(true)
				.setNutanixSupport(true)
				.setAwsEc2Support(true)
				.setRepositoryManagementSupport(true)
				.setCifsShareSupport(true)
				.setNfsShareSupport(true)
				.setRepositoryEncryptionSupport(true)
				.setAwsS3Support(true)
				.setHpeStoreOnceCatalystSupport(true)
				.setWindowsGuestsRecoverySupport(true)
				.setLinuxGuestsRecoverySupport(true)
				.setFlashVmBootSupport(true)
				.setSaaSRepositorySupport(true)
				.setOlrSupport(true)
				.setAzureBlobSupport(true);
	}

	private static boolean resolves(String host)
	{
		try
		{
			// InetAddress.getByName never returns null, but an empty name resolves to the loopback
			// address, so empty and null hosts are excluded first.
			return host != null && !host.isEmpty() && InetAddress.getByName(host) != null;
		}
		catch (UnknownHostException e)
		{
			return false;
		}
	}

	private static void writeZip(OutputStream out, String entryName, InputStream content) throws GenericException
	{
		// Both resources close on exit, so the caller's stream is closed together with the zip.
		try (ZipOutputStream zip = new ZipOutputStream(out); InputStream in = content)
		{
			zip.putNextEntry(new ZipEntry(entryName));
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the stream, which stops the loop.
			for (int n; (n = in.read(buffer)) > 0; )
			{
				zip.write(buffer, 0, n);
			}
			zip.closeEntry();
		}
		catch (IOException e)
		{
			throw new GenericException(e);
		}
	}

	/**
	 * Where a file of the host is kept: by host, then by its path in lower case (as Windows paths
	 * ignore it), a drive "c:" as folder "c".
	 */
	private File getHostFile(TransporterHostInfo host, String path)
	{
		// Characters outside letters, digits, dot, underscore and hyphen in the host become
		// underscores.
		File folder = new File(new File(pms.getProductMetadata().getPluginLocalStorage(), HOSTS_FOLDER), host.getHost().replaceAll("[^A-Za-z0-9._-]", "_"));
		// Host "srv 1" and path "C:\Temp\A.txt" give emulator-hosts/srv_1/c/temp/a.txt; every
		// colon is removed, not only the drive's.
		return new File(folder, path.replace(":", "").replace('\\', '/').toLowerCase());
	}

	/**
	 * The transporter's self-signed certificate, made on its first probe.
	 */
	private synchronized X509Certificate getCertificate(TransporterHostInfo transporter) throws Exception
	{
		// Synchronized, so two concurrent first probes of one transporter do not both generate and
		// write a certificate.
		File folder = new File(pms.getProductMetadata().getPluginLocalStorage(), CERTIFICATES_FOLDER);
		// One file per host and port, so "srv:443" is stored as srv_443.cer.
		File file = new File(folder, (transporter.getHost() + "_" + transporter.getPort()).replaceAll("[^A-Za-z0-9._-]", "_") + ".cer");
		if (!file.exists())
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair keyPair = generator.generateKeyPair();
			X500Name name = new X500Name("CN=" + transporter.getHost());
			long now = System.currentTimeMillis();
			// Self-signed, with issuer equal to subject, the creation time in milliseconds as
			// serial, and validity from now for 3650 days; only the certificate is written, the
			// private key is not kept.
			X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now),
					new Date(now + CERTIFICATE_VALIDITY_MS), name, keyPair.getPublic())
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
			folder.mkdirs();
			Files.write(file.toPath(), certificate.getEncoded());
		}
		// The certificate is always parsed back from the file, so the first and later probes
		// return the same encoding.
		try (InputStream in = Files.newInputStream(file.toPath()))
		{
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}
}
