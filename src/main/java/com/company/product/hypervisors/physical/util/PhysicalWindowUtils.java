/*
 * Turns the text printed by a Windows inventory script into a CollectHostInfoResponse, and turns a
 * separate drive listing into a map from drive id to size. parseHostInfoResponse reads one
 * "KEY=value" record per line and routes each value by key to a section parser. Each section
 * parser splits the value on SUB_INFO_DELIMITER into "KEY=value" pairs and fills one response
 * object. Numeric codes are turned into readable names through lookup tables. No state is kept
 * between calls; every result is built fresh from the input string.
 */
package com.company.product.hypervisors.physical.util;

import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;

import java.util.HashMap;

public class PhysicalWindowUtils {

    /**
     * Only the first occurrence splits a pair, so a value may itself contain "=".
     */
    private static final String KEY_VALUE_DELIMITER = "=";
    /**
     * getDiskType lowercases the partition type before searching for this phrase, so the constant
     * must stay all lowercase or no disk will ever be marked dynamic.
     */
    private static final String DYNAMIC_PARTITION_NAME = "logical disk manager";
    /**
     * The surrounding spaces belong to the delimiter; "a=1 @@@ b=2" splits into "a=1" and "b=2".
     * String.split reads it as a regex, but it holds no metacharacters.
     */
    private static final String SUB_INFO_DELIMITER = " @@@ ";


    /**
     * Adds to the response rather than replacing its values, so it can run once per MEMORY line.
     */
    private static void parseMemoryInfo(String data, CollectHostInfoResponse response) {
        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);
            // An empty value skips the pair entirely, so a missing SIZE adds nothing and a missing
            // TYPE keeps the earlier type.
            if (!value.isEmpty()) {
                switch (key) {
                    case "SIZE":
                        // Converts bytes to MiB with integer division and adds it to the running
                        // total. Two 8589934592-byte modules give 8192 + 8192 = 16384; any
                        // remainder under 1 MiB is dropped.
                        response.setMemorySize(response.getMemorySize() + Long.parseLong(value) / (1024 * 1024));
                        break;
                    case "TYPE":
                        // Overwrites the type, so with several modules the last one read wins.
                        response.setMemoryType(getRamType(Integer.parseInt(value)));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Maps a numeric RAM type code to a label; unlisted codes, including 23, give "Unknown".
     */
    private static String getRamType(int typeId) {
        switch (typeId) {
            case 1:
                return "Other";
            case 2:
                return "DRAM";
            case 3:
                return "Synchronous DRAM";
            case 4:
                return "Cache DRAM";
            case 5:
                return "EDO";
            case 6:
                return "EDRAM";
            case 7:
                return "VRAM";
            case 8:
                return "SRAM";
            case 9:
                return "RAM";
            case 10:
                return "ROM";
            case 11:
                return "Flash";
            case 12:
                return "EEPROM";
            case 13:
                return "FEPROM";
            case 14:
                return "EPROM";
            case 15:
                return "CDRAM";
            case 16:
                return "3DRAM";
            case 17:
                return "SDRAM";
            case 18:
                return "SGRAM";
            case 19:
                return "RDRAM";
            case 20:
                return "DDR";
            case 21:
                return "DDR2";
            case 22:
                return "DDR2 FB-DIMM";
            case 24:
                return "DDR3";
            case 25:
                return "FBD2";
            default:
                return "Unknown";
        }
    }


    /**
     * Builds the full host description from the whole script output. Lines without "=" are
     * skipped, and unknown keys are ignored. For single-valued keys such as OS_NAME, a repeated
     * key keeps the last value. CPU, NIC and VIDEO_ADAPTER lines always append an entry, while
     * DISK and VOLUME entries are appended only when their parser returns non-null.
     */
    public static CollectHostInfoResponse parseHostInfoResponse(String scriptOutput) {
        if (scriptOutput == null || scriptOutput.isEmpty()) {
            // Null or empty input gives a response built from a message string instead of
            // throwing.
            return new CollectHostInfoResponse("Empty script output");
        }

        CollectHostInfoResponse hostInfoResponse = new CollectHostInfoResponse().setOsType(CollectHostInfoResponse.OS_TYPE.WINDOWS);
        // Accepts both "\r\n" and "\n" line endings, so no stray carriage return is left on a
        // value.
        String[] lines = scriptOutput.split("\\r?\\n");
        for (String line : lines) {
            if (isValidKeyValue(line)) {
                String key = extractKey(line);
                String value = extractValue(line);
                switch (key) {
                    case "OS_NAME":
                        hostInfoResponse.setOsName(value);
                        break;
                    case "OS_VERSION":
                        hostInfoResponse.setOsVersion(value);
                        break;
                    case "HOST_NAME":
                        hostInfoResponse.setHostName(value);
                        break;
                    case "BIOS_ID":
                        hostInfoResponse.setBiosId(value);
                        break;
                    case "BIOS_TYPE":
                        hostInfoResponse.setBiosType(getBiosType(value));
                        break;
                    case "CPU":
                        hostInfoResponse.getCpus().add(parseCpuInfo(value));
                        break;
                    case "MEMORY":
                        parseMemoryInfo(value, hostInfoResponse);
                        break;
                    case "DISK":
                        CollectHostInfoResponse.Disk disk = parseDisk(value);
                        // parseDisk returns null for a disk whose SIZE is empty or zero, and such
                        // disks are left out of the list.
                        if(disk!=null) {
                            hostInfoResponse.getDisks().add(disk);
                        }
                        break;
                    case "VOLUME":
                        CollectHostInfoResponse.Volume volume = parseVolumeInfo(value);
                        if(volume!=null) {
                            hostInfoResponse.getVolumes().add(volume);
                        }
                        break;
                    case "NIC":
                        hostInfoResponse.getNics().add(parseNicInfo(value));
                        break;
                    case "VIDEO_ADAPTER":
                        hostInfoResponse.getVideoAdapters().add(parseVideoAdapterInfo(value));
                        break;
                    default:
                        break;
                }
            }
        }
        return hostInfoResponse;
    }

    private static boolean isValidKeyValue(String keyValue) {
        return keyValue != null && keyValue.contains(KEY_VALUE_DELIMITER);
    }

    private static String extractKey(String keyValue) {
        // Takes the trimmed text before the first "="; "OS_NAME = Windows" gives "OS_NAME".
        // Sub-pairs are not checked the way lines are, so a sub-pair without "=" makes indexOf
        // return -1 and substring throws StringIndexOutOfBoundsException.
        return keyValue.substring(0, keyValue.indexOf(KEY_VALUE_DELIMITER)).trim();
    }

    private static String extractValue(String keyValue) {
        // Takes the trimmed text after the first "="; "A = b=c" gives "b=c", and "A=" gives an
        // empty string.
        return keyValue.substring(keyValue.indexOf(KEY_VALUE_DELIMITER) + 1, keyValue.length()).trim();
    }

    private static String[] extractSubInfo(String data) {
        return data.split(SUB_INFO_DELIMITER);
    }

    private static CollectHostInfoResponse.BIOS_TYPE getBiosType(String value) {
        // Any value other than "bios", ignoring case, falls through to UEFI, including an empty
        // one.
        if (value.equalsIgnoreCase("bios")) {
            return CollectHostInfoResponse.BIOS_TYPE.BIOS;
        }
        return CollectHostInfoResponse.BIOS_TYPE.UEFI;
    }

    private static CollectHostInfoResponse.Cpu parseCpuInfo(String data) {
        CollectHostInfoResponse.Cpu cpu = new CollectHostInfoResponse.Cpu();
        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);
            switch (key) {
                case "CPU_DEVICE_ID":
                    cpu.setDeviceId(value);
                    break;
                case "ARCHITECTURE":
                    // Unlike CORES below, an empty or non-numeric ARCHITECTURE value makes
                    // parseInt throw NumberFormatException, which aborts the whole parse.
                    cpu.setArchitecture(getProcessorArchitecture(Integer.parseInt(value)));
                    break;
                case "CORES":
                    cpu.setCoreCount(value.isEmpty() ? 0 : Integer.parseInt(value));
                    break;
                case "MODEL":
                    cpu.setName(value);
                    break;
                case "PROCESSOR_ID":
                    cpu.setProcessorId(value);
                    break;
                default:
                    break;
            }
        }
        // The uuid joins the device and processor ids with "-"; "CPU0" and "ABC123" give
        // "CPU0-ABC123". It is set after the loop, so the order of the pairs does not matter.
        cpu.setUuid(cpu.getDeviceId()+"-" +cpu.getProcessorId());
        return cpu;
    }

    private static CollectHostInfoResponse.Disk parseDisk(String data) {
        CollectHostInfoResponse.Disk disk = new CollectHostInfoResponse.Disk();
        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);
            switch (key) {
                case "NAME":
                    disk.setName(value);
                    // The disk id is the same string as its name.
                    disk.setId(value);
                    break;
                case "SIZE":
                    // Rejects the disk as soon as SIZE is seen, even if later pairs would have
                    // filled it. A disk with no SIZE pair at all is still kept with whatever
                    // default size the Disk object has.
                    if(!value.isEmpty() && Long.parseLong(value)!=0) {
                        disk.setSize(Long.valueOf(value));
                    }else{
                        return null;
                    }
                    break;
                case "DISK_STATUS":
                    disk.setStatus(value);
                    break;
                case "DISK_CONTROLLER_TYPE":
                    disk.setControllerType(getDiskControllerType(value));
                    break;
                case "PARTITION_TYPE":
                    // One partition type string sets two fields: GPT or MBR from one check, and
                    // dynamic or basic from the other.
                    disk.setBootRecordType(getBootRecordType(value));
                    disk.setType(getDiskType(value));
                    break;
                case "IS_CSV_DISK":
                    disk.setCsv(value.equalsIgnoreCase("TRUE"));
                    break;
                case "IS_CLUSTER_DISK":
                    disk.setCluster(value.equalsIgnoreCase("TRUE"));
                    break;
                default:
                    break;
            }
        }
        return disk;
    }

    private static String getBootRecordType(String partitionType) {
        // Any text containing "gpt" in any case counts as GPT; everything else, including empty
        // text, counts as MBR.
        if(partitionType.toLowerCase().indexOf("gpt")>=0){
            return "GPT";
        }
        return "MBR";
    }

    private static CollectHostInfoResponse.Disk.TYPE getDiskType(String partitionType) {
        if(partitionType.toLowerCase().contains(DYNAMIC_PARTITION_NAME)){
            return CollectHostInfoResponse.Disk.TYPE.DYNAMIC;
        }
        return CollectHostInfoResponse.Disk.TYPE.BASIC;
    }

    /**
     * Maps the numeric volume drive type to a label; 0 and codes above 6 give "Unknown".
     */
    private static String getDriverTypeName(int typeId) {
        switch (typeId) {
            case 1:
                return "No root directory";
            case 2:
                return "Removable drive";
            case 3:
                return "Local hard disk";
            case 4:
                return "Network disk";
            case 5:
                return "Compact disk";
            case 6:
                return "RAM disk";
            default:
                return "Unknown";
        }
    }

    /**
     * Only the five listed architecture codes get a name; any other code gives "Unknown".
     */
    private static String getProcessorArchitecture(int typeId) {
        switch (typeId) {
            case 0:
                return "x86";
            case 5:
                return "ARM";
            case 6:
                return "Intel Itanium-based";
            case 9:
                return "x64 (AMD or Intel)";
            case 12:
                return "ARM64";
            default:
                return "Unknown";
        }
    }

    /**
     * Never returns null, so every VOLUME line adds an entry even when its pairs are empty.
     */
    private static CollectHostInfoResponse.Volume parseVolumeInfo(String data) {
        CollectHostInfoResponse.Volume volume = new CollectHostInfoResponse.Volume();
        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);
            switch (key) {
                case "DEVICE_ID":
                    // Requires a "}" in the value, or substring throws. For "\\?\Volume{ab-12}\"
                    // the uuid is "ab-12" and the path is "\\?\Volume{ab-12}", cut just after the
                    // closing brace.
                    volume.setUuid(value.substring(value.indexOf("{") + 1, value.indexOf("}")));
                    volume.setPath(value.substring(0, value.indexOf("}") + 1));
                    break;
                case "SIZE":
                    // An empty SIZE becomes 0, but non-numeric text still throws.
                    volume.setSize(value.isEmpty() ? 0 : Long.parseLong(value));
                    break;
                case "DRIVER_TYPE":
                    // The type is only set when a DRIVER_TYPE pair is present, and then it is
                    // always PHYSICAL whatever the code.
                    volume.setType(CollectHostInfoResponse.Volume.TYPE.PHYSICAL);
                    volume.setTypeName(getDriverTypeName(Integer.parseInt(value)));
                    break;
                case "FILE_SYSTEM":
                    volume.setFileSystem(value);
                    break;
                case "DISK_NAME":
                    volume.setDiskId(value);
                    break;
                case "DRIVE_LETTER":
                    volume.setDriveLetter(value);
                    break;
                case "VOLUME_LABEL":
                    volume.setName(value);
                    break;
                case "VOLUME_LAYOUT":
                    volume.setLayout(value);
                    break;
                case "VOLUME_STATUS":
                    volume.setStatus(value);
                    break;
                case "IS_BOOT":
                    volume.setBoot(value.equalsIgnoreCase("TRUE"));
                    break;
                default:
                    break;
            }
        }
        return volume;
    }

    private static CollectHostInfoResponse.Nic parseNicInfo(String data) {
        CollectHostInfoResponse.Nic nic = new CollectHostInfoResponse.Nic();
        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);
            switch (key) {
                case "MAC":
                    nic.setMac(value);
                    // The MAC address doubles as the NIC's uuid.
                    nic.setUuid(value);
                    break;
                case "IP":
                    /* currently supporting IPv4 only: the first listed address is used */
                    String ipV4 = value.equals("") ? value : value.split(" ")[0];
                    nic.setIp(ipV4);
                    break;
                case "NAME":
                    nic.setName(value);
                    break;
                default:
                    break;
            }
        }
        return nic;
    }

    private static CollectHostInfoResponse.VideoAdapter parseVideoAdapterInfo(String data) {
        CollectHostInfoResponse.VideoAdapter videoAdapter = new CollectHostInfoResponse.VideoAdapter();
        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);
            switch (key) {
                case "DEVICE_ID":
                    videoAdapter.setDeviceId(value);
                    break;
                case "NAME":
                    videoAdapter.setVendor(value);
                    break;
                case "SIZE":
                    // Converts bytes to MiB by integer division; 1073741824 gives 1024.
                    videoAdapter.setMemorySize(value.isEmpty() ? 0 : Long.parseLong(value) / 1024 / 1024);
                    break;
                case "MODEL":
                    // An empty or non-numeric MODEL code throws NumberFormatException. Codes
                    // missing from the table give "Non".
                    videoAdapter.setModel(getVideoArchitectureTypeName(Integer.parseInt(value)));
                    break;
                default:
                    break;
            }
        }
        return videoAdapter;
    }

    /**
     * Codes 13 to 159 and above 160 fall to the default "Non"; code 2 maps to "Unknown".
     */
    private static String getVideoArchitectureTypeName(int typeId) {
        switch (typeId) {
            case 1:
                return "Other";
            case 2:
                return "Unknown";
            case 3:
                return "CGA";
            case 4:
                return "EGA";
            case 5:
                return "VGA";
            case 6:
                return "SVGA";
            case 7:
                return "MDA";
            case 8:
                return "HGC";
            case 9:
                return "MCGA";
            case 10:
                return "8514A";
            case 11:
                return "XGA";
            case 12:
                return "Linear Frame Buffer";
            case 160:
                return "PC-98";
            default:
                return "Non";
        }
    }

    private static CollectHostInfoResponse.Disk.CONTROLLER_TYPE getDiskControllerType(String type) {
        // Matching is exact and case-sensitive, so any spelling not listed, including null-like
        // text, gives UNKNOWN.
        switch (type) {
            case "BusTypeMax":
                return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.NVME;
            case "BusTypeSas":
            case "BusTypeScsi":
            case "BusTypeiScsi":
                return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.SCSI;
            case "BusTypeAta":
            case "BusTypeAtapi":
                return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.IDE;
            case "BusTypeSata":
                return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.SATA;
            default:
                return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.UNKNOWN;
        }
    }

    /**
     * Reads a drive listing with one drive per line and maps each drive id, ending at its first
     * ":", to the text after it. A null argument throws NullPointerException.
     */
    public static HashMap<String, String> BmrGetFlashDrivesFromPromptOutput(String scriptOutput) {
        HashMap<String, String> outputs = new HashMap<>();
        // Splits on each "\r" or "\n" on its own, so "\r\n" leaves empty strings between lines;
        // the check below skips them.
        String[] scriptOutputs = scriptOutput.toString().split("\\r|\\n");
        for (String output : scriptOutputs) {
            // Skips the header line, detected by the word "DeviceID", and the empty lines.
            if (!output.contains("DeviceID") && !output.equals("")) {
                // Removing every space joins the columns; "E:    16008609792" becomes
                // "E:16008609792".
                String deviceInfo = output.replace("\\r", "").replace(" ", "");
                // For "E:16008609792" the id is "E:", keeping the colon, and the size text is
                // "16008609792". A line with no ":" gives an empty id and the whole line as the
                // size.
                String deviceId = deviceInfo.substring(0, deviceInfo.indexOf(":") + 1);
                String deviceSize = deviceInfo.substring(deviceInfo.indexOf(":") + 1);
                // A repeated id overwrites the earlier entry, so the last line for a drive wins.
                outputs.put(deviceId, deviceSize);
            }
        }
        return outputs;
    }
}
