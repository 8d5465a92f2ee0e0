package com.company.product.services.backup.volume;

import org.springframework.stereotype.Service;

/**
 * Maps volume indexes to device names. The plain scheme and the HVM scheme share no letters, so a
 * name from one never matches the other's pattern.
 */
@Service
public class DriveLetterService {

    // all the constant
    public static final int MAX_DEVICE_COUNT_IN_LETTER = 15;
    public static final char NAME_FIRST_LETTER = 'e';
    public static final char NAME_LAST_LETTER = 'z';
    public static final String DEVICE_NAME_CLOUD = "/dev/sd";
    /**
     * Evaluates to "^/dev/sd[e-z]\d+". String.matches needs the whole name to match, so a name
     * like "/dev/sde1x" is rejected.
     */
    public static final String DEVICE_NAME_CLOUD_REGEX = "^" + DEVICE_NAME_CLOUD + "[" + NAME_FIRST_LETTER + "-" + NAME_LAST_LETTER + "]\\d+";
    public static final String DEVICE_NAME_LINUX = "/dev/xvd";

    // HVM constant
    public static final int MAX_DEVICE_COUNT_IN_LETTER_HVM = 26;
    public static final char NAME_FIRST_LETTER_HVM = 'b';
    public static final char NAME_LAST_LETTER_HVM = 'c';
    public static final String DEVICE_NAME_CLOUD_HVM = "/dev/xvd";
    public static final char SECOND_NAME_FIRST_LETTER_HVM = 'a';
    public static final char SECOND_NAME_LAST_LETTER_HVM = 'z';
    /**
     * Evaluates to "^/dev/xvd[b-c][a-z]". It covers only the first 52 HVM indexes, 0 to 51.
     */
    public static final String DEVICE_NAME_CLOUD_REGEX_HVM = "^" + DEVICE_NAME_CLOUD_HVM + "[" + NAME_FIRST_LETTER_HVM + "-" + NAME_LAST_LETTER_HVM + "][" + SECOND_NAME_FIRST_LETTER_HVM + "-" + SECOND_NAME_LAST_LETTER_HVM + "]";


    /**
     * @param driveName the drive cloud name in full form
     * @return true when the drive is belong to a drive added externally which can be attach
     */
    public boolean isExternalDevice(String driveName) {
        // True for "/dev/sd" names and HVM names. Internal "/dev/xvde1" style names match neither
        // pattern, so they return false. A null name throws.
        return driveName.matches(DEVICE_NAME_CLOUD_REGEX) || driveName.matches(DEVICE_NAME_CLOUD_REGEX_HVM);
    }

    /**
     * @param volumeIndex is the drive serial number
     * @return the external name
     */
    public String generateExternalName(int volumeIndex) {
        return generateTargetPath(volumeIndex, false);
    }

    public String generateExternalName(int volumeIndex, String virtualizationType) {
        // A null or any other type falls through to the plain naming, since the constant is the
        // receiver of equals.
        if("hvm".equals(virtualizationType))
            return generateHvmDriveName(volumeIndex);
        return generateTargetPath(volumeIndex, false);
    }

    /**
     * @param volumeIndex is the drive serial number
     * @return the internal linux name
     */
    public String generateInternalName(int volumeIndex) {
        return generateTargetPath(volumeIndex, true);
    }

    public String generateInternalName(int volumeIndex, String virtualizationType) {
        if("hvm".equals(virtualizationType))
            return generateHvmDriveName(volumeIndex);
        return generateTargetPath(volumeIndex, true);
    }

    /**
     * HVM names use two letters and no number. Example: index 0 gives "/dev/xvdba", and 27 gives
     * div 1, mod 1, which is "/dev/xvdcb".
     */
    private String generateHvmDriveName(int volumeIndex) {
        int targetNameMod = volumeIndex % MAX_DEVICE_COUNT_IN_LETTER_HVM;
        int targetNameDiv = (volumeIndex - targetNameMod) / MAX_DEVICE_COUNT_IN_LETTER_HVM;
        // target name is the letter of the ASCII (based on NAME_FIRST_LETTER_HVM and SECOND_NAME_FIRST_LETTER_HVM)
        char targetLetter1 = (char) (NAME_FIRST_LETTER_HVM + targetNameDiv);
        char targetLetter2 = (char) (SECOND_NAME_FIRST_LETTER_HVM + targetNameMod);
        // Internal and external HVM names are the same string.
        return DEVICE_NAME_CLOUD_HVM + targetLetter1 + targetLetter2;
    }

    /**
     * Generates concatenated internal linux names
     *
     * @param volumeSerialFirst serial of the first volume to generate
     * @param volumeSerialLast  serial of the last volume to generate (  serialFirst <= X < serialLast )
     * @return the special form concatenation of the names
     */
    public String generateInternalNames(int volumeSerialFirst, int volumeSerialLast) {
        // Each name is followed by a space, so the result ends with a space. If first is at least
        // last, the result is empty.
        StringBuilder result = new StringBuilder(50);
        for (int i = volumeSerialFirst; i < volumeSerialLast; i++) {
            result.append(generateInternalName(i)).append(" ");
        }
        return result.toString();
    }

    public String generateInternalNames(int volumeSerialFirst, int volumeSerialLast, String virtualizationType) {
        StringBuilder result = new StringBuilder(50);
        for (int i = volumeSerialFirst; i < volumeSerialLast; i++) {
            result.append(generateInternalName(i, virtualizationType)).append(" ");
        }
        return result.toString();
    }

    /**
     * @return cloud drive (letters) name
     * @param xvd if true then "/dev/xvd" should be used, otherwise "/dev/sd" should be used
     */
    private String generateTargetPath(int volumeIndex, boolean xvd) {

        // Fifteen numbers per letter. Example: index 16 gives mod 1 and div 1, which is letter 'f'
        // and number 2, so "/dev/sdf2". Index 0 gives "sde1".
        int targetNameMod = volumeIndex % MAX_DEVICE_COUNT_IN_LETTER;
        int targetNameDiv = (volumeIndex - targetNameMod) / MAX_DEVICE_COUNT_IN_LETTER;

        // target name is the letter of the ASCII (based on NAME_FIRST_LETTER)
        char targetLetter = (char) (NAME_FIRST_LETTER + targetNameDiv);
        return (xvd ? DEVICE_NAME_LINUX : DEVICE_NAME_CLOUD) + targetLetter + (targetNameMod + 1);
    }
}
