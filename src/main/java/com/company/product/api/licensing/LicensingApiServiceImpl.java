/*
 * Turns signed license content into a ProductLicense and stores licenses as properties text. read
 * hands the content to SigningUtils, checks the signature flag, then parses the payload. serialize
 * and deserialize go through toMap and fromProperties, with crypt wrapping the bytes when
 * encryption is asked for. load and store both use UTF-8, so the two sides agree, and every
 * failure leaves as LicensingApiServiceException.
 */
package com.company.product.api.licensing;

import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.dto.Pair;
import com.company.product.services.i18n.Lang;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A license payload is properties text: uuid, owner, type, purpose, vendor, productVersion and one
 * {@code property.<NAME>} entry per license property. The stored form adds the signed content the
 * license was read from and, when encrypted, is sealed with AES/GCM (a random IV in front).
 */
public class LicensingApiServiceImpl implements LicensingApiService {

    /**
     * Keeps license properties apart from the fixed keys; for example the stored key
     * property.VM_COUNT becomes the map key VM_COUNT.
     */
    private static final String PROPERTY_PREFIX = "property.";
    /**
     * The stored form keeps the signed content under this key as ASCII text. Content accepted by
     * read is ASCII, since anything else fails the Base64 check in SigningUtils, so the round trip
     * keeps every byte.
     */
    private static final String SIGNED_CONTENT = "signedContent";
    /**
     * crypt writes a nonce of this many bytes in front of the ciphertext and reads it back from
     * the same place.
     */
    private static final int IV_LENGTH = 12;

    @Override
    public ProductLicense read(byte[] signedContent, PublicKey publicKey) throws LicensingApiServiceException {
        Pair<Boolean, byte[]> result;
        try {
            // Exceptions from extraction mean the bytes are not signed content at all; they are
            // reported as unreadable, distinct from the signature mismatch checked next.
            result = SigningUtils.extractBytes(signedContent, publicKey);
        } catch (Exception e) {
            throw new LicensingApiServiceException(Lang.get("services.licensing.license.unreadable"), e);
        }
        // A payload under a signature that does not match publicKey is refused before it is
        // parsed.
        if (!result.getOne()) {
            throw new LicensingApiServiceException(Lang.get("services.licensing.license.signature.invalid"));
        }
        try {
            // The untrimmed input bytes are kept, so the stored license can be verified again
            // later. A payload without uuid fails inside fromProperties with the unreadable
            // message.
            return fromProperties(load(result.getTwo())).setSignedContent(signedContent);
        } catch (IOException e) {
            throw new LicensingApiServiceException(Lang.get("services.licensing.license.unreadable"), e);
        }
    }

    @Override
    public ProductLicense deserialize(byte[] data, boolean encrypted) throws LicensingApiServiceException {
        try {
            // The flag must match how the bytes were written. Plain text fed to decryption fails
            // the tag check, and ciphertext fed to load yields no uuid; both end as unreadable.
            Properties stored = load(encrypted ? crypt(Cipher.DECRYPT_MODE, data) : data);
            String signed = stored.getProperty(SIGNED_CONTENT);
            // A license stored without signed content comes back with null signedContent.
            return fromProperties(stored).setSignedContent(signed == null ? null : signed.getBytes(StandardCharsets.US_ASCII));
        } catch (LicensingApiServiceException e) {
            // Rethrown unchanged, so the message from fromProperties is not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new LicensingApiServiceException(Lang.get("services.licensing.license.unreadable"), e);
        }
    }

    @Override
    public byte[] serialize(ProductLicense license, boolean encrypt) throws LicensingApiServiceException {
        try {
            Map<String, String> values = toMap(license);
            if (license.getSignedContent() != null) {
                values.put(SIGNED_CONTENT, new String(license.getSignedContent(), StandardCharsets.US_ASCII));
            }
            Properties properties = new Properties();
            properties.putAll(values);
            StringWriter writer = new StringWriter();
            // Properties.store also writes a timestamp comment line, so two calls on the same
            // license give different bytes even without encryption.
            properties.store(writer, null);
            byte[] plain = writer.toString().getBytes(StandardCharsets.UTF_8);
            return encrypt ? crypt(Cipher.ENCRYPT_MODE, plain) : plain;
        } catch (Exception e) {
            throw new LicensingApiServiceException(e);
        }
    }

    /**
     * Reads the text as UTF-8, the encoding serialize writes, so characters outside ASCII in owner
     * or property values survive the round trip.
     */
    private static Properties load(byte[] data) throws IOException {
        Properties properties = new Properties();
        properties.load(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8));
        return properties;
    }

    private static ProductLicense fromProperties(Properties p) throws LicensingApiServiceException {
        // uuid is the only required key; the other fixed keys may be missing and then stay null on
        // the license.
        if (p.getProperty("uuid") == null) {
            throw new LicensingApiServiceException(Lang.get("services.licensing.license.unreadable"));
        }
        // The TreeMap sorts names, so getProperties iterates alphabetically; stored keys
        // property.VM_COUNT and property.EC2_INSTANCE_COUNT come back as EC2_INSTANCE_COUNT, then
        // VM_COUNT.
        Map<String, String> properties = new TreeMap<>();
        for (String name : p.stringPropertyNames()) {
            if (name.startsWith(PROPERTY_PREFIX)) {
                properties.put(name.substring(PROPERTY_PREFIX.length()), p.getProperty(name));
            }
        }
        return new ProductLicense()
                .setUuid(p.getProperty("uuid"))
                .setOwnerName(p.getProperty("owner"))
                .setRawType(p.getProperty("type"))
                .setPurpose(p.getProperty("purpose"))
                .setVendor(p.getProperty("vendor"))
                .setProductVersion(p.getProperty("productVersion"))
                .setProperties(new LinkedHashMap<>(properties));
    }

    /**
     * Builds the flat key-value form. Fields and properties whose value is null are left out, so
     * they read back as absent rather than as the text null.
     */
    private static Map<String, String> toMap(ProductLicense license) {
        Map<String, String> values = new LinkedHashMap<>();
        putIfSet(values, "uuid", license.getUuid());
        putIfSet(values, "owner", license.getOwnerName());
        putIfSet(values, "type", license.getRawType());
        putIfSet(values, "purpose", license.getPurpose());
        putIfSet(values, "vendor", license.getVendor());
        putIfSet(values, "productVersion", license.getProductVersion());
        if (license.getProperties() != null) {
            for (Map.Entry<String, String> e : license.getProperties().entrySet()) {
                putIfSet(values, PROPERTY_PREFIX + e.getKey(), e.getValue());
            }
        }
        return values;
    }

    private static void putIfSet(Map<String, String> values, String name, String value) {
        if (value != null) {
            values.put(name, value);
        }
    }

    /**
     * Both directions derive the same AES-128 key: the first 16 bytes of the SHA-256 of this
     * class's fully qualified name. Renaming or moving the class therefore changes the key, and
     * licenses already stored encrypted can no longer be decrypted.
     */
    private static byte[] crypt(int mode, byte[] data) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(LicensingApiServiceImpl.class.getName().getBytes(StandardCharsets.UTF_8));
        SecretKeySpec keySpec = new SecretKeySpec(key, 0, 16, "AES");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        if (mode == Cipher.ENCRYPT_MODE) {
            // A fresh random nonce on each call, so encrypting the same text twice gives different
            // bytes.
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            cipher.init(mode, keySpec, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(data);
            // The output is the nonce, then the ciphertext with its 128-bit tag appended: 100
            // plaintext bytes give 12 + 100 + 16 = 128 bytes.
            return ByteBuffer.allocate(IV_LENGTH + sealed.length).put(iv).put(sealed).array();
        }
        // Decryption takes the nonce from the first 12 bytes and deciphers the rest; a changed
        // byte or a different key fails the tag check and throws.
        cipher.init(mode, keySpec, new GCMParameterSpec(128, data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
