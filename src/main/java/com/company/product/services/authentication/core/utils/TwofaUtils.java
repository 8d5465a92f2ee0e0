/*
 * Static helpers for two-factor authentication. For authenticator apps, generateQrCode creates a
 * Base32 secret, wraps it in an otpauth URI and renders that URI as a Base64 PNG QR code;
 * getTotpCode computes the current code from the same secret. For email login,
 * generatePassCodeForEmail appends a code and its creation time to a properties file, and
 * checkPassCodeFromEmail validates it against an age limit and then zeroes its timestamp. Both
 * email methods lock one shared object around the file access. Numeric backup-code generation and
 * prefix and suffix trimming helpers are also provided.
 */
package com.company.product.services.authentication.core.utils;

import com.company.product.services.i18n.Lang;
import com.company.product.services.util.version.VersionService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import de.taimos.totp.TOTP;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.RandomStringUtils;

public class TwofaUtils
{
    /**
     * Serializes reading and writing of the pass-code properties file by the two email methods
     * within this JVM.
     */
    private static final Object LOCK = new Object();
    /**
     * Numeric strings constant.
     */
    private static final String NUMERIC_STRING = "0123456789";

    private static final String UTF_8 = "UTF-8";
    private static final int TWO_FA_CODE_STRING_LENGTH = 6;
    /** The 'secretKey' */
    public static final String SECRET_KEY = "secretKey";
    /** The 'qrCode' */
    public static final String QR_CODE = "qrCode";

    /**
     * Generate the secret key
     *
     * @return base 32 encoded secret key
     */
    public static String generateSecretKey()
    {
        SecureRandom random = new SecureRandom();
        // Ten random bytes are 80 bits. Base32 carries 5 bits per character, so the key is exactly
        // 16 characters with no padding.
        byte[] bytes = new byte[10];
        random.nextBytes(bytes);
        Base32 base32 = new Base32();
        return base32.encodeToString(bytes);
    }


    /**
     * Get TOTP code
     *
     * @param secretK secret key string base 32 encoded
     * @return TOTP code String.
     */
    public static String getTotpCode(String secretK)
    {
        Base32 base32 = new Base32();
        byte[] bytes = base32.decode(secretK);
        // The TOTP library takes its key as a hex string, so the Base32 secret is decoded and
        // re-encoded as hex first.
        String hexKey = Hex.encodeHexString(bytes);
        return TOTP.getOTP(hexKey);
    }


    /***
     * Generate bar code URL
     *
     * @param secretKey secret key string base 32 encoded.
     * @param emailAddress account user email address
     * @param User account user name
     * @return Bar code URL
     */
    public static String createQrCode(String secretKey, String emailAddress, String User)
    {
        try
        {
            String companyName = VersionService.getProductVersion().getProductName();
            String accountName = Lang.get("services.auth.twofa.qrcode.account.name", User, emailAddress);
            // URLEncoder uses form encoding, which turns spaces into '+', so each '+' is replaced
            // with %20. For example, "My App" becomes "My%20App", and the label's colon is encoded
            // as %3A.
            return "otpauth://totp/" + URLEncoder.encode(companyName + ":" + accountName, UTF_8).replace("+", "%20") +
                    "?secret=" + URLEncoder.encode(secretKey, UTF_8).replace("+", "%20") + "&issuer=" +
                    URLEncoder.encode(companyName, UTF_8).replace("+", "%20");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Generation of the QR-code.
     *
     * @param barCodeData      bar code data value
     * @param filePath         file path
     * @param height           file height
     * @param width            file width
     * @throws WriterException exception writer
     * @throws IOException     exception IO
     */
    public static void createQrCode(String barCodeData, String filePath, int height, int width)
            throws WriterException, IOException
    {
        // ZXing takes width before height, the reverse of this method's parameter order; the image
        // is written as PNG, replacing any existing file at the path.
        BitMatrix matrix = new MultiFormatWriter().encode(barCodeData, BarcodeFormat.QR_CODE, width, height);
        try (FileOutputStream out = new FileOutputStream(filePath))
        {
            MatrixToImageWriter.writeToStream(matrix, "png", out);
        }
    }


    /**
     * Generate array string with key codes
     *
     * @param numberKeyCodes  generates count of key codes
     * @param numberDigital generates count of digit in each key codes
     * @return comma separated key codes
     */
    public static String generateBackupCodes(int numberKeyCodes, int numberDigital)
    {
        String[] lastCode = new String[numberKeyCodes];
        // The counter decreases and the slot index increases only together, when a code is stored.
        // For example, (3, 4) yields three four-digit codes like "0381,5527,9004".
        for (int i = 0; numberKeyCodes > 0; )
        {
            StringBuilder code = new StringBuilder(generateString(numberDigital));
            if (!code.toString().equals(lastCode[i]))
            {
                lastCode[i] = code.toString();
                i++;
                numberKeyCodes--;
            }
        }
        // A count of zero gives an empty string, because joining an empty array yields "".
        return String.join(",", lastCode);
    }

    /**
     * Generate String with count of digit
     *
     * @param count number of digits
     * @return string
     */
    private static String generateString(int count)
    {
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder();
        // Emits exactly count random digits, so count must be non-negative; leading zeros are
        // kept, as in "0042".
        while (count-- != 0)
        {
            int character = random.nextInt(NUMERIC_STRING.length());
            builder.append(NUMERIC_STRING.charAt(character));
        }
        return builder.toString();
    }

    /**
     * Read the file and convert to Base64 String
     *
     * @param file to be converted to Base64 String data
     * @return Base64 encoded bytes
     */
    public static String encodeFileToBase64Binary(File file)
    {
        String encodedFile = null;
        try (FileInputStream fileInputStreamReader = new FileInputStream(file))
        {
            // The buffer is sized from the file length cast to int, and the file is read into it
            // with a single read call.
            byte[] bytes = new byte[(int) file.length()];
            fileInputStreamReader.read(bytes);
            encodedFile = new String(Base64.encodeBase64(bytes), StandardCharsets.UTF_8);
        }
        catch (IOException ex)
        {
            // On an I/O failure the trace is printed and null is returned instead of throwing.
            ex.printStackTrace();
        }
        return encodedFile;
    }


    /**
     * Generate qr code. Added 'secretKey' and 'qrCode' to the HashMap.
     * @param email user email
     * @param name user name
     */
    public static HashMap<String, String> generateQrCode(String email, String name)
    {
        // The secret and the image are put into the map only after both succeed, so the map holds
        // both keys or neither.
        HashMap<String, String> keyCode = new HashMap<>();
        try
        {
            String secretKey = TwofaUtils.generateSecretKey();
            String barCodeUrl =  TwofaUtils.createQrCode(secretKey, email, name);
            // The URI is rendered as a 200 by 200 pixel QR code.
            BitMatrix matrix = new MultiFormatWriter().encode(barCodeUrl, BarcodeFormat.QR_CODE, 200, 200);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MatrixToImageWriter.writeToStream(matrix, "png", out);
            keyCode.put(SECRET_KEY, secretKey);
            keyCode.put(QR_CODE, new String(Base64.encodeBase64(out.toByteArray()), StandardCharsets.UTF_8));
        }
        catch (WriterException | IOException e)
        {
            e.printStackTrace();
        }
        return keyCode;
    }


    public static String removePrefixAndSuffix(final String data, final String prefixAndSuffix)
    {
        // Strips repeated copies from both ends. For example, ("xxabcxx", "x") gives "abc".
        return removeSuffix(removePrefix(data, prefixAndSuffix), prefixAndSuffix);
    }

    public static String removePrefix(String data, final String prefix)
    {
        // An empty prefix is skipped, since startsWith("") is always true and the loop would never
        // end; a null argument returns data unchanged.
        if (Objects.nonNull(data) && Objects.nonNull(prefix) && !prefix.isEmpty())
        {
            int length = prefix.length();
            // Removes the prefix repeatedly, so "--a" with "-" becomes "a".
            while (data.startsWith(prefix))
            {
                data = data.substring(length);
            }
        }
        return data;
    }

    public static String removeSuffix(String data, final String suffix)
    {
        if (Objects.nonNull(data) && Objects.nonNull(suffix) && !suffix.isEmpty())
        {
            int length = suffix.length();
            while (data.endsWith(suffix))
            {
                data = data.substring(0, data.length() - length);
            }
        }
        return data;
    }

    public static String generatePassCodeForEmail(final String mail) throws IOException
    {
        synchronized (LOCK)
        {
            // Start and end of zero with both letter and digit flags yield six alphanumeric ASCII
            // characters.
            String keyCode = RandomStringUtils.random(TWO_FA_CODE_STRING_LENGTH,0,0,
                    true, true, null, new SecureRandom());

            Properties prop = new Properties();
            prop.setProperty(mail, keyCode);
            // The code itself is the key for its creation time, so the check can look up the time
            // from the code.
            prop.setProperty(keyCode, String.valueOf(System.currentTimeMillis()));

            // The file is opened in append mode and resolved against the working directory. Each
            // call adds a new block, and on loading, later entries for the same key replace
            // earlier ones.
            try (OutputStream output = new FileOutputStream("passCode.properties", true))
            {
                prop.store(output, null);
            }
            return keyCode;
        }
    }

    public static boolean checkPassCodeFromEmail(final String keyCode, final String email, final Long milliSeconds) throws IOException
    {
        synchronized (LOCK)
        {
            Properties prop = new Properties();
            try (InputStream input = new FileInputStream("passCode.properties"))
            {
                prop.load(input);
            }

            // Because later entries win on load, only the code most recently issued to this email
            // is accepted.
            String passCode = prop.getProperty(email);
            // A missing entry for the email fails here; keyCode itself must be non-null.
            if(!keyCode.equals(passCode))
                return false;

            Long currentTime = System.currentTimeMillis();
            // Parsing the stored time fails with NumberFormatException if the code has no time
            // entry.
            Long sendMailTime =  Long.parseLong(prop.getProperty(passCode));
            // The age is measured in milliseconds. For example, with a limit of 300000, a code
            // sent 301000 ms ago is rejected.
            if(currentTime - sendMailTime > milliSeconds)
                return  false;

            // Setting the time to zero makes any later check of the same code fail the age test,
            // so each code passes once. The file is then rewritten in full rather than appended.
            prop.setProperty(keyCode,"0");
            try (FileOutputStream output = new FileOutputStream("passCode.properties"))
            {
                prop.store(output, null);
            }
        }
        return true;
    }
}
