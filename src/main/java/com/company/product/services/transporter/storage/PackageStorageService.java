/*
 * Serves transporter and agent packages from a packages folder that is resolved against the
 * working directory. A fixed table maps each key built by createKey to a PackageInfo holding a
 * file name and its dependencies. At startup, init checks the OVA, reads versions embedded in the
 * packages into the shared static PACKAGE_NAME_TO_VERSION map, and derives the min/max transporter
 * version from that map. getPackage looks up the table, returns the local file or fetches it
 * through an integration chosen by KEY, then gathers dependency files the same way. Other getters
 * return the newest file in the iofilter and journalservice subfolders or fixed bootable media
 * paths.
 */
package com.company.product.services.transporter.storage;

import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.transporter.core.TransporterVersionService;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_ARCHITECTURE;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_FORM;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_OS;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_TYPE;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.transporter.storage.call.PackagesInformationResponse;
import com.company.product.services.transporter.storage.model.DependencyInfo;
import com.company.product.services.transporter.storage.model.PackageInfo;
import com.company.product.services.transporter.storage.operation.DownloadTransporterOvaPackageIntegration;
import com.company.product.services.transporter.storage.operation.DownloadTransporterPackageIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.ArchiveUtils;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.OvaFileUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.company.product.utils.sevenZip.SevenZipUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring-managed bean. The version map is static, so every instance shares it and each version
 * read rewrites it.
 */
@Service
public class PackageStorageService {

    /**
     * Used only in validatePackages, to check the OVA file at startup.
     */
    @Autowired
    private DownloadTransporterOvaPackageIntegration downloadTransporterOvaPackage;

    /**
     * Supplies DownloadTransporterPackageIntegration beans in a map keyed by KEY. They fetch
     * packages that are missing or re-requested, and their missing dependencies.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Receives the min/max transporter versions computed at startup.
     */
    @Autowired
    private TransporterVersionService transporterVersionService;

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    /**
     * Name of the entry read from inside each 7z or tar.gz package to get its version text.
     */
    private static final String VERSION_FILE = "version";

    // Package name (platform & architecture are predefined)
    private static final String NAME_WINDOWS64_TRANSPORTER = "transporter-windows.7z";
    private static final String NAME_LINUX64_TRANSPORTER_OVA = "transporter-vmware-linux.ova";
    private static final String NAME_LINUX64_TRANSPORTER_DISK = "transporter-nutanix-linux.vmdk";
    private static final String NAME_LINUX64_TRANSPORTER_INSTALLER = "transporter-linux-installer.sh";
    private static final String NAME_AWS_LINUX_TRANSPORTER64_INSTALLER = "transporter-aws-installer.sh";

    // Physical machine packages
    private static final String NAME_PHYSICAL_LINUX_TRANSPORTER64_INSTALLER = "transporter-physical-linux-installer.sh";
    private static final String NAME_PHYSICAL_WINDOWS_TRANSPORTER64 = "transporter-physical-windows.7z";

    // Transporter Java for Linux
    private static final String NAME_JAVA_LINUX_TRANSPORTER = "transporter-java-linux.sh";
    // Transporter Java for Linux, arm64 architecture
    private static final String NAME_JAVA_LINUX_ARM64_TRANSPORTER = "transporter-java-arm64.sh";

    // Transporter Java for Windows
    public static final String NAME_WINDOWS64_TRANSPORTER_JAVA = "transporter-java-windows.7z";

    private static final String NAME_AGENT_WINDOWS32_ARCHIVE = "agent-windows32.7z";
    private static final String NAME_AGENT_LINUX3264_INSTALLER = "agent-linux.sh";


    public static final String NAME_VC_REDIST_V90_X64 = "vcredist_v90_x64.exe";
    public static final String NAME_VC_REDIST_V120_X64 = "vcredist_v120_x64.exe";
    public static final String NAME_VC_REDIST_V170_X64 = "vcredist_v170_x64.exe";

    private static final String NAME_VM_AGENT_WINDOWS32_INSTALLER = "agent-windows32.exe";

    private static final String NAME_BMR_BOOTABLE_MEDIA_ISO = "bmr-bootable-media.iso";
    private static final String NAME_BMR_BOOTABLE_MEDIA_PATCH_FILE = "bmr-bootable-media-patch.txt";

    // Subfolders of "packages"; the most recently modified file in each one is used.
    private static final String IO_FILTER_FOLDER = "iofilter";
    private static final String JOURNAL_SERVICE_FOLDER = "journalservice";

    // packages/*
    private static final Map<String, String> PACKAGE_NAME_TO_VERSION = new HashMap<>();
    // Fixed set of downloadable packages
    private static final Map<String, PackageInfo> PACKAGE_ID_TO_NAME = CollectionUtils.map(

            // Linux transporter
            createKey(PACKAGE_TYPE.TRANSPORTER, PACKAGE_OS.LINUX,      PACKAGE_FORM.INSTALLER, PACKAGE_ARCHITECTURE.x86_64),
            PackageInfo.describe(
                    NAME_LINUX64_TRANSPORTER_INSTALLER,
                    DependencyInfo.dependsOn(NAME_JAVA_LINUX_TRANSPORTER, new int[]{ 0 }, false)
            ),

            // Linux transporter for AWS
            createKey(PACKAGE_TYPE.TRANSPORTER, PACKAGE_OS.AWS_LINUX, PACKAGE_FORM.INSTALLER, PACKAGE_ARCHITECTURE.x86_64),
            PackageInfo.describe(
                    NAME_AWS_LINUX_TRANSPORTER64_INSTALLER,
                    DependencyInfo.dependsOn(NAME_JAVA_LINUX_TRANSPORTER, new int[]{ 0 }, false)
            ),


            // Linux transporter for AWS, arm64
            createKey(PACKAGE_TYPE.TRANSPORTER, PACKAGE_OS.AWS_LINUX, PACKAGE_FORM.INSTALLER, PACKAGE_ARCHITECTURE.arm64),
            PackageInfo.describe(
                    NAME_AWS_LINUX_TRANSPORTER64_INSTALLER,
                    DependencyInfo.dependsOn(NAME_JAVA_LINUX_ARM64_TRANSPORTER, new int[]{ 0 }, false)
            ),

            createKey(PACKAGE_TYPE.TRANSPORTER, PACKAGE_OS.LINUX,      PACKAGE_FORM.OVA,       PACKAGE_ARCHITECTURE.x86_64),
            PackageInfo.describe(NAME_LINUX64_TRANSPORTER_OVA),

            createKey(PACKAGE_TYPE.TRANSPORTER, PACKAGE_OS.LINUX,      PACKAGE_FORM.DISK,       PACKAGE_ARCHITECTURE.x86_64),
            PackageInfo.describe(NAME_LINUX64_TRANSPORTER_DISK),

            createKey(PACKAGE_TYPE.TRANSPORTER, PACKAGE_OS.PHYSICAL_LINUX, PACKAGE_FORM.INSTALLER, PACKAGE_ARCHITECTURE.x86_64),
            PackageInfo.describe(NAME_PHYSICAL_LINUX_TRANSPORTER64_INSTALLER),

            // Windows transporter
            createKey(PACKAGE_TYPE.TRANSPORTER, PACKAGE_OS.WINDOWS,    PACKAGE_FORM.ARCHIVE_7Z,PACKAGE_ARCHITECTURE.x86_64),
            PackageInfo.describe(
                    NAME_WINDOWS64_TRANSPORTER,
                    DependencyInfo.dependsOn(NAME_VC_REDIST_V90_X64, new int[]{ 0, 1603, 1638, 3010, 5100 }, false),
                    DependencyInfo.dependsOn(NAME_VC_REDIST_V120_X64, new int[]{ 0, 1603, 1638, 3010, 5100 }, false),
                    DependencyInfo.dependsOn(NAME_VC_REDIST_V170_X64, new int[]{ 0, 1603, 1638, 3010, 5100 }, false)
            ),

            createKey(PACKAGE_TYPE.TRANSPORTER, PACKAGE_OS.PHYSICAL_WINDOWS, PACKAGE_FORM.ARCHIVE_7Z, PACKAGE_ARCHITECTURE.x86_64),
            PackageInfo.describe(
                    NAME_PHYSICAL_WINDOWS_TRANSPORTER64,
                    DependencyInfo.dependsOn(NAME_VC_REDIST_V90_X64, new int[]{ 0, 1603, 1638, 3010, 5100 }, false),
                    DependencyInfo.dependsOn(NAME_VC_REDIST_V120_X64, new int[]{ 0, 1603, 1638, 3010, 5100 }, false),
                    DependencyInfo.dependsOn(NAME_VC_REDIST_V170_X64, new int[]{ 0, 1603, 1638, 3010, 5100 }, false)
            ),

            // Java transporter for windows
            createKey(PACKAGE_TYPE.TRANSPORTER_JAVA, PACKAGE_OS.WINDOWS,PACKAGE_FORM.ARCHIVE_7Z, PACKAGE_ARCHITECTURE.x86_64),
            PackageInfo.describe(NAME_WINDOWS64_TRANSPORTER_JAVA),

            // Agents
            createKey(PACKAGE_TYPE.AGENT, PACKAGE_OS.WINDOWS,          PACKAGE_FORM.ARCHIVE_7Z,PACKAGE_ARCHITECTURE.x86),
            PackageInfo.describe(NAME_AGENT_WINDOWS32_ARCHIVE),

            createKey(PACKAGE_TYPE.AGENT, PACKAGE_OS.LINUX,            PACKAGE_FORM.INSTALLER, PACKAGE_ARCHITECTURE.x86_64),
            PackageInfo.describe(NAME_AGENT_LINUX3264_INSTALLER),

            createKey(PACKAGE_TYPE.AGENT, PACKAGE_OS.LINUX,            PACKAGE_FORM.INSTALLER, PACKAGE_ARCHITECTURE.x86),
            PackageInfo.describe(NAME_AGENT_LINUX3264_INSTALLER),

            createKey(PACKAGE_TYPE.AGENT, PACKAGE_OS.WINDOWS,          PACKAGE_FORM.INSTALLER, PACKAGE_ARCHITECTURE.x86),
            PackageInfo.describe(NAME_VM_AGENT_WINDOWS32_INSTALLER)
    );

    /**
     * Runs once after injection. Any Throwable from validation or version reading is only
     * reported, so startup goes on with whatever versions were read.
     * setupMinimumTransporterVersion sits outside the try, so it runs even then, and an exception
     * from it leaves init.
     */
    @PostConstruct
    public void init() {
        try {
            this.validatePackages();
            this.readPackageVersions();
        } catch (Throwable e) {
            this.alerter.error(e);
        }

        this.setupMinimumTransporterVersion();
    }

    /**
     * Builds a catalogue in which every table key maps to its file name, whether or not the file
     * is on disk; size and version are added only for files that are present.
     */
    public PackagesInformationResponse getPackagesInformation() throws PackageStorageException {
        try {
            Map<String, String> packageIdToName = new HashMap<>();
            Map<String, PackagesInformationResponse.FileInfo> packageNameToInfo = new HashMap<>();

            // Iterate over predefined set of packages
            for (String key : PACKAGE_ID_TO_NAME.keySet()) {

                String fileName = PACKAGE_ID_TO_NAME.get(key).getFileName();
                // Several keys share one file: both agent Linux installers map to agent-linux.sh,
                // and both AWS keys map to one installer. A repeated put into packageNameToInfo
                // therefore replaces equal data.
                packageIdToName.put(key, fileName);

                File packageFile = new File("packages", fileName);
                if (packageFile.exists()) {
                    // Null when no version was detected for this file; the entry is still added
                    // with that null version and the real size.
                    String version = PACKAGE_NAME_TO_VERSION.get(fileName);
                    Long size = packageFile.exists() ? packageFile.length() : 0L;
                    packageNameToInfo.put(fileName, new PackagesInformationResponse.FileInfo(version, size));
                }
            }

            PackagesInformationResponse response = new PackagesInformationResponse("packages", packageNameToInfo, packageIdToName);

            return response;

        } catch (Throwable t) {
            // Any failure, including runtime errors, reaches callers as a PackageStorageException
            // with the original as its cause.
            throw new PackageStorageException(t);
        }
    }

    /**
     * Resolves the request to a table entry, then to the package file, then to its dependencies.
     * The no-such-package exception thrown inside is caught by the same try and wrapped again, so
     * callers find it as the cause.
     */
    public GetPackageResponse getPackage(GetPackageRequest request) throws PackageStorageException {
        try {

            // A null request field becomes the text null in the key, e.g.
            // TRANSPORTER_null_OVA_x86_64. That key is not in the table, so the request ends in
            // no.such.package.
            String key = createKey(request.getPackageType(), request.getPackageOs(), request.getPackageForm(), request.getPackageArchitecture());
            PackageInfo packageInfo = PACKAGE_ID_TO_NAME.get(key);

            if (packageInfo == null) {
                throw new PackageStorageException(Lang.get("services.transporter.storage.no.such.package"));
            }

            // Dependencies are collected only after the main file is resolved, so a failed main
            // download means no dependency is checked or fetched.
            File packageFile = this.collectPackageFile(request, packageInfo);
            List<GetPackageResponse.Dependency> dependencyFiles = collectPackageDependencies(request, packageInfo);

            return new GetPackageResponse(packageFile, dependencyFiles);

        } catch (Throwable t) {
            throw new PackageStorageException(t);
        }
    }

    /**
     * Fills PACKAGE_NAME_TO_VERSION for seven archive or installer files and for the OVA, then
     * logs the elapsed time with the resulting map. Table files not listed here (the disk image,
     * the Java transporter for Windows and the Windows agent installer) never get a version, so
     * getPackagesInformation reports null for them.
     */
    private void readPackageVersions() {
        this.alerter.l7info("services.transporter.storage.detecting", "packages");

        long start = System.currentTimeMillis();
        this.createVersionEntry(NAME_WINDOWS64_TRANSPORTER, VERSION_FILE);

        this.createVersionEntry(NAME_LINUX64_TRANSPORTER_INSTALLER, VERSION_FILE);

        this.createVersionEntry(NAME_AWS_LINUX_TRANSPORTER64_INSTALLER, VERSION_FILE);

        this.createVersionEntry(NAME_AGENT_WINDOWS32_ARCHIVE, VERSION_FILE);
        this.createVersionEntry(NAME_AGENT_LINUX3264_INSTALLER, VERSION_FILE);

        this.createVersionEntry(NAME_PHYSICAL_WINDOWS_TRANSPORTER64, VERSION_FILE);
        this.createVersionEntry(NAME_PHYSICAL_LINUX_TRANSPORTER64_INSTALLER, VERSION_FILE);

        this.createOvaVersionEntry(NAME_LINUX64_TRANSPORTER_OVA);
        long duration = System.currentTimeMillis() - start;

        this.alerter.l7info("services.transporter.storage.detected",
                "packages",
                duration,
                new SerializationUtils.PrettyPrintingMap(PACKAGE_NAME_TO_VERSION).toString());
    }

    /**
     * A PackageStorageException about the OVA is logged at info level only and does not stop
     * startup. validatePackage is called even when the file is absent.
     */
    private void validatePackages() {
        try {
            this.downloadTransporterOvaPackage.validatePackage(new File("packages", NAME_LINUX64_TRANSPORTER_OVA));
        } catch (PackageStorageException e) {
            this.alerter.info(e.getMessage());
        }
    }

    /**
     * Sets the allowed transporter version range from three versions: the Windows 7z transporter,
     * the Linux x86_64 installer transporter, and the product.
     */
    private void setupMinimumTransporterVersion() {
        PackageInfo windowsPackageInfo = PACKAGE_ID_TO_NAME.get(createKey(PACKAGE_TYPE.TRANSPORTER, PACKAGE_OS.WINDOWS, PACKAGE_FORM.ARCHIVE_7Z,PACKAGE_ARCHITECTURE.x86_64));
        PackageInfo linuxPackageInfo = PACKAGE_ID_TO_NAME.get(createKey(PACKAGE_TYPE.TRANSPORTER, PACKAGE_OS.LINUX, PACKAGE_FORM.INSTALLER, PACKAGE_ARCHITECTURE.x86_64));
        String windowsTransporterVersion = PACKAGE_NAME_TO_VERSION.get(windowsPackageInfo.getFileName());
        String linuxTransporterVersion = PACKAGE_NAME_TO_VERSION.get(linuxPackageInfo.getFileName());
        String productVersion = VersionService.getProductVersion().getVersion();

        // When neither package version is known, the product version is used as both minimum and
        // maximum.
        if (windowsTransporterVersion == null && linuxTransporterVersion == null) {
            this.transporterVersionService.setTransporterMinMaxVersion(productVersion, productVersion);
            this.alerter.l7info("services.transporter.storage.min.max.version1", productVersion);
        } else {
            // If one of the two package versions is missing, the other takes its place, so the
            // array holds no null. For example, Windows null, Linux 2.1 and product 2.3 give {2.1,
            // 2.1, 2.3}.
            String[] versionArray = new String[]{windowsTransporterVersion == null ? linuxTransporterVersion : windowsTransporterVersion,
                    linuxTransporterVersion == null ? windowsTransporterVersion : linuxTransporterVersion,
                    productVersion};

            Arrays.sort(versionArray, (o1, o2) -> VersionComparator.compare(o1, o2, 4));
            // After the sort, entries 0 and 2 are passed as min and max. With the example above
            // this gives 2.1 to 2.3, provided the comparator orders lower versions first.
            this.transporterVersionService.setTransporterMinMaxVersion(versionArray[0], versionArray[2]);
            this.alerter.l7info("services.transporter.storage.min.max.version2", windowsTransporterVersion, productVersion, Arrays.toString(versionArray));
        }
    }

    /**
     * Returns the local file unless the request asks for a download. A download request always
     * goes to the integration, even when the file already exists.
     */
    private File collectPackageFile(GetPackageRequest request, PackageInfo packageInfo) throws PackageStorageException {
        File packageFile = new File("packages", packageInfo.getFileName());

        if (!packageFile.exists() || request.isDownload()) {

            // Reached only when the file is missing and no download was requested.
            if (!request.isDownload()) {
                throw new PackageStorageException(Lang.get("services.transporter.storage.not.present", packageFile.getName()));
            }

            if (request.getPackageType() != PACKAGE_TYPE.TRANSPORTER
                    && request.getPackageType() != PACKAGE_TYPE.AGENT
                    && request.getPackageType() != PACKAGE_TYPE.TRANSPORTER_JAVA) {

                throw new PackageStorageException(Lang.get("services.transporter.storage.download.impossible"));
            }

            // KEY.valueOf requires the key to be the name of a KEY constant. A key without one,
            // such as TRANSPORTER_LINUX_INSTALLER_x86_64, throws IllegalArgumentException here,
            // which getPackage wraps.
            DownloadTransporterPackageIntegration downloadTransporterPackage = this.integrationLocatorService.getIntegrations(DownloadTransporterPackageIntegration.class).get(
                    PackageStorageConstants.KEY.valueOf(createKey(request.getPackageType(), request.getPackageOs(), request.getPackageForm(), request.getPackageArchitecture()))
            );

            // The integration receives the target File, the requested OS and the request's
            // progress listener.
            downloadTransporterPackage.run(packageFile, request.getPackageOs(), request.getProgressListener());

            // Only one table entry has the OVA form, so the fixed OVA name matches the file just
            // fetched. Refreshing its version keeps getPackagesInformation current; other forms
            // keep the version read at startup.
            if (request.getPackageForm() == PACKAGE_FORM.OVA) {
                this.createOvaVersionEntry(NAME_LINUX64_TRANSPORTER_OVA);
            }
        }

        return packageFile;
    }

    /**
     * Returns an immutable empty list when there are no dependencies. Otherwise it checks each
     * dependency file under packages, in table order, and fetches the missing ones.
     */
    private List<GetPackageResponse.Dependency> collectPackageDependencies(GetPackageRequest request, PackageInfo packageInfo) throws PackageStorageException {
        List<GetPackageResponse.Dependency> dependencies;

        if (packageInfo.getDependencies().isEmpty()) {
            dependencies = Collections.emptyList();

        } else {
            dependencies = new ArrayList<>();
            DownloadTransporterPackageIntegration downloadTransporterPackage = null;

            // A missing integration only matters once a dependency has to be downloaded
            try {
                // A lookup failure, including KEY.valueOf rejecting the key, leaves the
                // integration null. The Linux and AWS installer keys hit this, because no KEY
                // constant matches them, so their Java dependency must already be on disk.
                downloadTransporterPackage = this.integrationLocatorService.getIntegrations(DownloadTransporterPackageIntegration.class).get(
                        PackageStorageConstants.KEY.valueOf(createKey(request.getPackageType(), request.getPackageOs(), request.getPackageForm(), request.getPackageArchitecture()))
                );
            } catch (Exception e) {}

        // collect dependencies
        for (DependencyInfo dependencyInfo : packageInfo.getDependencies()) {

            File file = new File("packages", dependencyInfo.getFileName());
            if (!file.exists()) {
                this.alerter.warn(Lang.get("services.transporter.storage.dependency.not.present",file.getName()));

                // Without an integration that accepts this file name, the whole request fails.
                // This holds even for a dependency marked optional, because the optional flag is
                // only passed on into the response.
                if (downloadTransporterPackage == null ||
                        (!downloadTransporterPackage.isDownloadSupported(file.getName()))) {

                    throw new PackageStorageException(Lang.get("services.transporter.storage.dependency.not.supported.download", file.getName()));
                }

                // The integration gets the same File that the Dependency built below points at.
                downloadTransporterPackage.runForDependentFile(file, request.getPackageOs(), request.getProgressListener());
            }

            // The successOn codes and the optional flag come straight from the table, e.g. {0,
            // 1603, 1638, 3010, 5100} for each dependency of the Windows packages.
            GetPackageResponse.Dependency dependency = new GetPackageResponse.Dependency(file, dependencyInfo.getSuccessOn(), dependencyInfo.isOptional());
            dependencies.add(dependency);
        }
    }
    return dependencies;
}

    /**
     * Reads the text of the versionFile entry inside a 7z or tar.gz package. The map changes only
     * after extraction returns: a thrown error is logged and leaves any earlier entry in place,
     * while a missing file or an empty version removes the entry.
     */
    private void createVersionEntry(String fileName, String versionFile) {

            try {
                this.alerter.l7info("services.transporter.storage.detecting2", "packages/" + fileName);
                File targetFile = new File("packages", fileName);
                String version = null;
                if (targetFile.exists()) {
                    // Any file that is7Zip rejects is read as tar.gz instead.
                    version = SevenZipUtils.is7Zip(targetFile) ?
                            SevenZipUtils.extractEntryContentAsString(targetFile, new String[]{versionFile}) :
                            ArchiveUtils.extractTarGzEntryContentAsString(targetFile, versionFile, true);
                }

                if (version == null || version.isEmpty()) {
                    PACKAGE_NAME_TO_VERSION.remove(fileName);
                } else {
                    PACKAGE_NAME_TO_VERSION.put(fileName, version);
                }
            } catch (Throwable t) {
                this.alerter.error(t);
            }
    }


    /**
     * Same map update as createVersionEntry, but the version comes from the OVF inside the OVA. It
     * is called at startup and again after each OVA download.
     */
    private void createOvaVersionEntry(String fileName) {
        try {
            this.alerter.l7info("services.transporter.storage.detecting3", "packages/" + fileName);

            File targetFile = new File("packages", fileName);
            String version = targetFile.exists() ? OvaFileUtils.readOvfVersion(targetFile) : null;
            if (version == null || version.isEmpty()) {
                PACKAGE_NAME_TO_VERSION.remove(fileName);
            } else {
                PACKAGE_NAME_TO_VERSION.put(fileName, version);
            }

        } catch (Throwable t) {
            this.alerter.error(t);
        }
    }

    /**
     * Joins the enum names with underscores: TRANSPORTER, LINUX, OVA and x86_64 give
     * TRANSPORTER_LINUX_OVA_x86_64, which is also the name of a KEY constant. The leading empty
     * string makes the expression string concatenation, and a null argument appears as null.
     */
    private static String createKey(PACKAGE_TYPE packageType, PACKAGE_OS packageOs, PACKAGE_FORM packageForm, PACKAGE_ARCHITECTURE packageArchitecture) {
        return "" + packageType + "_" + packageOs + "_" + packageForm + "_" + packageArchitecture;
    }

    /**
     * Returns the entry in packages/folderName with the latest modification time. When the folder
     * is missing or empty, it logs and returns null.
     */
    private File getTheNewestFileInFolder(String folderName) {
        String targetFolderPath = "packages/" + folderName;

        File folder = new File(targetFolderPath);
        if (!folder.exists()) {
            this.alerter.warn("The folder does not exist: " + targetFolderPath);
            return null;
        }

        File[] listFiles = folder.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, so those
        // cases are treated like an empty folder.
        if ((listFiles == null) || (listFiles.length < 1)) {
            this.alerter.error("No file in the folder: " + targetFolderPath);
            return null;
        }

        // Sorts ascending by lastModified, so the last element is the newest. The sort is stable,
        // so among entries with equal times the one listed last wins. Subfolders count as entries
        // and can be returned.
        Arrays.sort(listFiles, Comparator.comparingLong(File::lastModified));
        return listFiles[listFiles.length - 1];
    }

    /**
     * Turns the null from the folder search into an exception, so callers never receive null.
     */
    public File getIoFilterBundle() throws PackageStorageException {
        File ioFilterBundle = getTheNewestFileInFolder(IO_FILTER_FOLDER);
        if (ioFilterBundle == null) {
            throw new PackageStorageException("Not found any ioFilter bundle");
        }

        return ioFilterBundle;
    }

    /**
     * Same pattern as getIoFilterBundle, applied to the journalservice subfolder.
     */
    public File getJournalServiceInstaller() throws PackageStorageException {
        File journalServiceInstaller = getTheNewestFileInFolder(JOURNAL_SERVICE_FOLDER);
        if (journalServiceInstaller == null) {
            throw new PackageStorageException("Not found any journal service installer");
        }

        return journalServiceInstaller;
    }

    /**
     * The path is built without checking that the file exists.
     */
    public File getBootableMediaIso() {
        return new File("packages", NAME_BMR_BOOTABLE_MEDIA_ISO);
    }

    /**
     *
     * @return Bootable media file name without full path.
     */
    public String getBootableMediaIsoFileName() {
        return NAME_BMR_BOOTABLE_MEDIA_ISO;
    }

    /**
     * Like getBootableMediaIso, this returns the path without an existence check.
     */
    public File getBootableMediaPatchFile() {
        return new File("packages", NAME_BMR_BOOTABLE_MEDIA_PATCH_FILE);
    }

}
