/*
 * Keeps the tenant's License records, of which store leaves one active, and turns them into
 * ProductLicense objects. Every read goes through publicKey(), which loads the issuer key from the
 * classpath on each call. A license is therefore verified both when a file is opened and each time
 * a stored record is read back. validate adds the version, multitenancy and maintenance rules.
 * install and updateChildTenantLicense both end in store, which serializes the license,
 * deactivates the others and saves it as active.
 */
package com.company.product.services.licensing.license;

import com.company.product.api.licensing.LicensingApiService;
import com.company.product.api.licensing.LicensingApiServiceException;
import com.company.product.api.licensing.LicensingApiServiceImpl;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingConstants.LIMIT_MODE;
import com.company.product.api.licensing.LicensingConstants.PROPERTY;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.license.call.UpdateChildTenantLicenseRequest;
import com.company.product.services.licensing.license.exceptions.AlreadyActiveException;
import com.company.product.services.licensing.license.exceptions.InvalidMedException;
import com.company.product.services.licensing.license.exceptions.LicenseServiceException;
import com.company.product.services.licensing.license.exceptions.MtLicenseProhibitedException;
import com.company.product.services.licensing.license.exceptions.TrialAlreadyExistsException;
import com.company.product.services.licensing.license.exceptions.WrongLicenseVersionException;
import com.company.product.services.licensing.license.model.License;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.DatetimeUtils;

import java.io.File;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads, checks and stores the licenses of the current tenant. A license is read from content
 * signed by the issuer and is checked against the issuer's public key, the classpath resource
 * {@value #PUBLIC_KEY_RESOURCE} (X.509 encoded RSA key), whenever it is read, also from the database.
 * Without that key no license can be read, so the product stays in limited mode.
 */
@Service
public class LicenseService {

    /**
     * Resolved through the current thread's context class loader in openPublicKey.
     */
    public static final String PUBLIC_KEY_RESOURCE = "config/license-issuer.pub";

    @Autowired
    private GenericResolver gr;

    /**
     * Created here with new rather than injected; every read, serialize and deserialize of a
     * license in this class goes through it.
     */
    private final LicensingApiService licensingApiService = new LicensingApiServiceImpl();

    // ================================================================================ reading

    public InputStream openPublicKey() throws LicenseServiceException {
        // A missing resource gives null, which becomes a LicenseServiceException naming the
        // resource. The caller owns the returned stream and must close it.
        InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(PUBLIC_KEY_RESOURCE);
        if (stream == null) {
            throw new LicenseServiceException(Lang.get("services.licensing.public.key.missing", PUBLIC_KEY_RESOURCE));
        }
        return stream;
    }

    public PublicKey readPublicKey(byte[] key) throws LicenseServiceException {
        try {
            // Expects X.509 encoded public key bytes. Any failure, such as bytes that do not form
            // a valid key, is wrapped in LicenseServiceException.
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
        } catch (Exception e) {
            throw new LicenseServiceException(e);
        }
    }

    private PublicKey publicKey() throws LicenseServiceException {
        // Reads and parses the key on every call and closes the stream. A LicenseServiceException
        // from opening or parsing is rethrown as is, so it is not wrapped twice.
        try (InputStream stream = openPublicKey()) {
            return readPublicKey(IOUtils.toByteArray(stream));
        } catch (LicenseServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new LicenseServiceException(e);
        }
    }

    /**
     * Reads a license file.
     */
    public ProductLicense open(File file) throws LicenseServiceException {
        try {
            // Loads the whole file into memory; read checks the content against the issuer key,
            // and I/O or verification errors end up as LicenseServiceException.
            return licensingApiService.read(FileUtils.readFileToByteArray(file), publicKey());
        } catch (LicenseServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new LicenseServiceException(e);
        }
    }

    /**
     * Reads a license from its signed content.
     */
    public ProductLicense deserialize(byte[] signedContent) throws LicensingApiServiceException {
        try {
            // Reports a missing or unreadable issuer key as LicensingApiServiceException, the only
            // checked exception this method declares.
            return licensingApiService.read(signedContent, publicKey());
        } catch (LicenseServiceException e) {
            throw new LicensingApiServiceException(e);
        }
    }

    /**
     * Reads a stored license and checks it again: its signed content must be valid and issued for
     * the same serial.
     */
    private ProductLicense readStored(License license) throws LicenseServiceException {
        try {
            // The stored full license is deserialized first, then its signed content is read again
            // with the issuer key. The deserialized stored copy is what is returned, and only
            // after both checks below pass.
            ProductLicense stored = licensingApiService.deserialize(license.getFullLicense(), true);
            if (stored.getSignedContent() == null) {
                throw new LicenseServiceException(Lang.get("services.licensing.license.signature.invalid"));
            }
            ProductLicense signed = licensingApiService.read(stored.getSignedContent(), publicKey());
            // A stored license whose signed content carries another uuid is refused with the same
            // invalid-signature message as one with no signed content.
            if (!signed.getUuid().equals(stored.getUuid())) {
                throw new LicenseServiceException(Lang.get("services.licensing.license.signature.invalid"));
            }
            return stored;
        } catch (LicenseServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new LicenseServiceException(e);
        }
    }

    // ================================================================================ checks

    /**
     * A license must be signed by the issuer, be made for this major version or a later one, allow
     * multitenancy when it is on, and not end its maintenance before this build was released.
     */
    public void validate(ProductLicense license) throws LicenseServiceException, WrongLicenseVersionException,
            MtLicenseProhibitedException, InvalidMedException {
        // The checks run in this order and stop at the first failure: signature, product version,
        // multitenancy, maintenance end date.
        if (license.getSignedContent() == null) {
            throw new LicenseServiceException(Lang.get("services.licensing.license.signature.invalid"));
        }
        try {
            // Only verifies; the result of read is discarded. A missing key surfaces as
            // LicenseServiceException from publicKey, and a failed verification is wrapped into
            // one.
            licensingApiService.read(license.getSignedContent(), publicKey());
        } catch (LicensingApiServiceException e) {
            throw new LicenseServiceException(e);
        }
        ProductVersion pv = VersionService.getProductVersion();
        // Skipped when either version is null. A negative compare result at level 1 (the license's
        // version below the running one) raises WrongLicenseVersionException with both versions.
        if (license.getProductVersion() != null && pv.getShortVersion() != null
            && VersionComparator.compare(license.getProductVersion(), pv.getShortVersion(), 1) < 0) {
            throw new WrongLicenseVersionException(pv.getShortVersion(), license.getProductVersion());
        }
        Map<String, String> properties = license.getProperties();
        // A missing SYS_CAN_USE_MT property parses as false, so in multitenancy mode only licenses
        // that set it to true pass.
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && !Boolean.parseBoolean(properties.get(PROPERTY.SYS_CAN_USE_MT.name()))) {
            throw new MtLicenseProhibitedException();
        }
        String med = properties.get(PROPERTY.MAINTENANCE_END_DATE.name());
        // The date is enforced only when present and when shouldEnforceMed accepts this uuid. It
        // must parse as a long; otherwise Long.valueOf throws NumberFormatException, which is not
        // wrapped.
        if (med != null && LicensingUtils.shouldEnforceMed(license.getUuid()) && LicensingUtils.isInvalidMed(Long.valueOf(med), pv.getReleaseDate())) {
            throw new InvalidMedException(Lang.get("services.licensing.license.invalid.med"));
        }
    }

    // ================================================================================ stored licenses

    private List<License> getAll() {
        // Loads every License record on each call; all lookups below filter that list in memory.
        return gr.getAll(License.class);
    }

    public License getActiveLicense() {
        // Returns the first active record in the resolver's order, or null when none is active.
        // store deactivates the others whenever it activates one.
        for (License license : getAll()) {
            if (Boolean.TRUE.equals(license.getActive())) {
                return license;
            }
        }
        return null;
    }

    public boolean hasActiveProductLicense() {
        return getActiveLicense() != null;
    }

    /**
     * The active license, checked again; null without one.
     */
    public ProductLicense getActiveProductLicense() throws LicenseServiceException {
        License active = getActiveLicense();
        return active == null ? null : readStored(active);
    }

    /**
     * The most recently installed license that is neither active nor a trial or promotion.
     */
    public ProductLicense findPreviousLicense() throws LicenseServiceException {
        License previous = null;
        // Active records, trials and promotions are skipped, and among the rest the latest added
        // wins. isAfter is strict, so on equal dates the record found first is kept.
        for (License license : getAll()) {
            if (!Boolean.TRUE.equals(license.getActive()) && license.getType() != LicensingConstants.TYPE.TRIAL
                && license.getType() != LicensingConstants.TYPE.PROMO
                && (previous == null || license.getAdded().isAfter(previous.getAdded()))) {
                previous = license;
            }
        }
        return previous == null ? null : readStored(previous);
    }

    public Optional<ProductLicense> getInactiveTrialProductLicenseFromDatabase() throws LicenseServiceException {
        // Empty when no inactive trial exists; otherwise the most recently added one, verified
        // through readStored.
        Optional<License> trial = getAll().stream()
                .filter(l -> !Boolean.TRUE.equals(l.getActive()) && l.getType() == LicensingConstants.TYPE.TRIAL)
                .max(Comparator.comparing(License::getAdded));
        return trial.isPresent() ? Optional.of(readStored(trial.get())) : Optional.empty();
    }

    /**
     * Makes the license the active one. A license already active is refused, and so is a trial
     * installed before unless reinstalling it is allowed. A license installed before keeps its
     * worked time.
     */
    public void install(ProductLicense productLicense, boolean allowTrialLicenseReinstall)
            throws LicenseServiceException, TrialAlreadyExistsException, AlreadyActiveException {
        License existing = null;
        // There is no break, so with several records of one uuid the last one in the list is used.
        for (License license : getAll()) {
            if (license.getUuid().equals(productLicense.getUuid())) {
                existing = license;
            }
        }
        // The active check comes first, so an active trial is reported as already active, not as
        // an existing trial.
        if (existing != null && Boolean.TRUE.equals(existing.getActive())) {
            throw new AlreadyActiveException(Lang.get("services.licensing.license.already.active", productLicense.getUuid()));
        }
        // A trial never installed, or any non-trial reinstall, goes through; a known trial needs
        // allowTrialLicenseReinstall. No signature or version check happens in install, since
        // validate is a separate call.
        if (existing != null && productLicense.isTrial() && !allowTrialLicenseReinstall) {
            throw new TrialAlreadyExistsException(Lang.get("services.licensing.license.trial.exists", productLicense.getUuid()));
        }
        // An existing record keeps its uuid, added date and worked time (see store).
        store(existing, productLicense);
    }

    private void store(@N License existing, ProductLicense productLicense) throws LicenseServiceException {
        try {
            // Serialized before anything is written, so a serialization failure leaves all records
            // untouched.
            byte[] full = licensingApiService.serialize(productLicense, true);
            for (License license : getAll()) {
                // Every other active record is switched off first. existing is compared by
                // reference, so the record the caller found is not deactivated in this loop.
                if (Boolean.TRUE.equals(license.getActive()) && license != existing) {
                    gr.save(license.setActive(false));
                }
            }
            // A new record starts with zero worked time and the current date as added; an existing
            // record keeps both.
            License target = existing != null ? existing
                             : new License().setUuid(productLicense.getUuid()).setTimeWorked(0L).setAdded(DatetimeUtils.getCurrentDatetime());
            // Type and full license are rewritten on every store, also for an existing record.
            target.setActive(true)
                  .setType(LicensingUtils.resolveType(productLicense.getRawType(), productLicense.getProperties()))
                  .setFullLicense(full);
            // Flushed so that the new active license is written at once; the deactivations above
            // only use save.
            gr.saveAndFlush(target);
        } catch (Exception e) {
            throw new LicenseServiceException(e);
        }
    }

    public void updateTimeWorkedForActiveLicense(long timeWorked) throws LicenseServiceException {
        License active = getActiveLicense();
        // Without an active license the value is dropped silently. With one, it overwrites the
        // stored worked time rather than adding to it.
        if (active != null) {
            try {
                gr.save(active.setTimeWorked(timeWorked));
            } catch (Exception e) {
                throw new LicenseServiceException(e);
            }
        }
    }

    /**
     * Installs in the current tenant the license derived from the master license: the master's
     * properties with the units allocated to the tenant, and the expiration as the child tenant
     * expiration.
     */
    public void updateChildTenantLicense(UpdateChildTenantLicenseRequest request) throws LicenseServiceException {
        ProductLicense master = request.getMasterLicense();
        // LinkedHashMap keeps the master's property order. Null values are skipped; enums are
        // stored by name, everything else with toString.
        Map<String, String> properties = new LinkedHashMap<>();
        for (Map.Entry<PROPERTY, Object> e : request.getMasterProps().entrySet()) {
            if (e.getValue() != null) {
                properties.put(e.getKey().name(), e.getValue() instanceof Enum ? ((Enum<?>) e.getValue()).name() : e.getValue().toString());
            }
        }
        // The expiration is moved under the child-tenant keys and the plain keys are removed, e.g.
        // EXPIRATION_DAYS=30 becomes CHILD_TENANT_EXPIRATION_DAYS=30.
        move(properties, PROPERTY.EXPIRATION_DAYS, PROPERTY.CHILD_TENANT_EXPIRATION_DAYS);
        move(properties, PROPERTY.EXPIRATION_DATE, PROPERTY.CHILD_TENANT_EXPIRATION_DATE);
        // Shared units go to the socket counts only when the target limit mode is SOCKET; any
        // other mode, or none, puts them on the VM counts. A null unit value removes the key, so
        // the master's count for that item never reaches the child.
        boolean sockets = LIMIT_MODE.SOCKET.name().equals(properties.get(PROPERTY.TARGET_LIMIT_MODE.name()));
        set(properties, sockets ? PROPERTY.SOCKET_COUNT : PROPERTY.VM_COUNT, request.getUnitsShared());
        set(properties, sockets ? PROPERTY.SOCKET_COUNT_FOR_RTR : PROPERTY.VM_COUNT_FOR_RTR, request.getUnitsSharedForRtr());
        set(properties, sockets ? PROPERTY.SOCKET_COUNT_FOR_MONITORING : PROPERTY.VM_COUNT_FOR_MONITORING, request.getUnitsSharedForMonitoring());
        set(properties, PROPERTY.PROTECTED_VM_COUNT, request.getProtectedVms());
        set(properties, PROPERTY.PROTECTED_VM_COUNT_FOR_RTR, request.getProtectedVmsForRtr());
        set(properties, PROPERTY.EC2_INSTANCE_COUNT, request.getUnitsEc2Instance());
        set(properties, PROPERTY.PHYSICAL_SERVER_COUNT, request.getUnitsPhysicalServer());
        set(properties, PROPERTY.PHYSICAL_WORKSTATION_COUNT, request.getUnitsPhysicalWorkstation());
        set(properties, PROPERTY.OFFICE365_USER_COUNT, request.getUnitsOffice365User());
        set(properties, PROPERTY.ORACLE_DATABASE_COUNT, request.getUnitsOracleDatabase());
        set(properties, PROPERTY.TOTAL_NAS_SIZE, request.getUnitsNasSize());

        // The child keeps the master's uuid and signed content, so readStored later verifies it
        // against the master's signature and uuid. Its properties and owner name are the tenant's
        // own.
        ProductLicense child = new ProductLicense()
                .setUuid(master.getUuid())
                .setOwnerName(request.getOwnerName())
                .setRawType(master.getRawType())
                .setPurpose(master.getPurpose())
                .setVendor(master.getVendor())
                .setProductVersion(master.getProductVersion())
                .setProperties(properties)
                .setSignedContent(master.getSignedContent());
        // Matched by uuid as in install, so an existing record keeps its worked time. Unlike
        // install, nothing is refused here and validate is not called.
        License existing = null;
        for (License license : getAll()) {
            if (license.getUuid().equals(child.getUuid())) {
                existing = license;
            }
        }
        store(existing, child);
    }

    private static void move(Map<String, String> properties, PROPERTY from, PROPERTY to) {
        // No-op when from is absent; otherwise the value replaces whatever was already stored
        // under to.
        String value = properties.remove(from.name());
        if (value != null) {
            properties.put(to.name(), value);
        }
    }

    private static void set(Map<String, String> properties, PROPERTY property, @N Object value) {
        // Null removes the key instead of storing the text null.
        if (value == null) {
            properties.remove(property.name());
        } else {
            properties.put(property.name(), value.toString());
        }
    }
}
