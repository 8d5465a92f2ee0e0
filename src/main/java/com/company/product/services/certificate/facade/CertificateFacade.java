/*
 * Remote certificate management entry points, each gated by a permission and open to the master
 * tenant; list needs the view permission and the others need the manage permission. Calls are
 * validated and turned into create or update requests for CertificateService, and entities are
 * mapped back to DTOs. A stored password is never sent out: toDto fills in a placeholder, and
 * createOrUpdate reads that placeholder on update as "password unchanged". Failures are rethrown
 * as CertificateManagementException. generate builds a certificate on the server, stores it and
 * returns its bytes.
 */
package com.company.product.services.certificate.facade;

import com.company.product.api.services.certificate.CertificateManagement;
import com.company.product.api.services.certificate.CertificateManagementException;
import com.company.product.api.services.certificate.dto.CertificateDto;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.certificate.core.call.CreateCertificateRequest;
import com.company.product.services.certificate.core.call.UpdateCertificateRequest;
import com.company.product.services.certificate.core.model.Certificate;
import com.company.product.services.certificate.core.model.CertificateFilter;
import com.company.product.services.certificate.core.services.CertificateService;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.version.VersionService;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.certificate.CertificateUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RemotingApiAction(CertificateManagement.class)
public class CertificateFacade implements CertificateManagement {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private CertificateService certificateService;

    @Autowired
    private DtoHelperService dtoHelperService;

    /**
     * Creates a record when the DTO id is not valid and updates it otherwise, checks any
     * certificate bytes against the password, and returns the record id; the uploaded file is
     * deleted in every path.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_CERTIFICATES")
    public Long createOrUpdate(CertificateDto certificateDto, File certificateFile) throws CertificateManagementException {
        try {
            // The mode is chosen by the id alone: an id that isValidId rejects means a new
            // certificate.
            boolean isNew = !ValidationUtils.isValidId(certificateDto.getId());

            byte[] certificateBytes = null;

            if (isNew) {
                // A new certificate needs a file; if it is missing the assertion fails and the
                // outer catch wraps the error.
                ValidationUtils.assertNotNull(certificateFile, "common.error.empty.value", "certificateFile");
                certificateBytes = FileUtils.readFileToByteArray(certificateFile);
            }
            else {
                // This is the placeholder that toDto puts in the password field, so an unedited
                // password becomes null, and update then keeps the stored one.
                if ("$FAKE_PASSWORD$".equals(certificateDto.getPassword()))
                    certificateDto.setPassword(null);

                // A new file wins; with no file but a new password, the stored bytes are reloaded
                // so that password can be checked against them. With neither, the bytes stay null
                // and nothing is checked. Example: no file and a new password, so the stored bytes
                // are parsed with the new password.
                if (certificateFile != null)
                    certificateBytes = FileUtils.readFileToByteArray(certificateFile);
                else if (certificateDto.getPassword() != null) {
                    Certificate currentCert = getCertificate(certificateDto.getId());
                    certificateBytes =  currentCert.getCertificate();
                }
            }

            // Any parse failure is replaced by a localized invalid-certificate message, which the
            // outer catch then wraps again.
            if (certificateBytes != null) {
                try {
                    CertificateUtils.getCertificateInfo(certificateBytes, certificateDto.getPassword());
                }
                catch (Throwable t) {
                    throw new CertificateManagementException(Lang.get("certificate.is.invalid"));
                }
            }

            // UpdateCertificateRequest is held in a CreateCertificateRequest variable, so the
            // setters below chain on the shared type.
            CreateCertificateRequest request =
                    isNew
                    ? new CreateCertificateRequest()
                    : new UpdateCertificateRequest().setId(certificateDto.getId());

            // On update, a null password or null bytes here make the service keep the stored
            // values.
            request
                .setName(certificateDto.getName())
                .setPassword(certificateDto.getPassword())
                .setCertificate(certificateBytes)
                .setDescription(certificateDto.getDescription());

            Certificate certificate;

            // The cast in the else branch holds because a non-new call built an
            // UpdateCertificateRequest above.
            if (isNew)
                certificate = certificateService.create(request);
            else
                certificate = certificateService.update((UpdateCertificateRequest) request);


            return certificate.getId();
        }
        catch (Throwable t) {
            throw new CertificateManagementException(t);
        } finally{
            // The finally block runs on success and on failure, so the temporary upload never
            // outlives the call; deleteQuietly also accepts null.
            FileUtils.deleteQuietly(certificateFile);
        }
    }

    /**
     * Builds a certificate whose subject and issuer are both the product company's CN, packs it as
     * PFX, stores it under the DTO name and description, and returns the stored bytes as Base64.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_CERTIFICATES")
    public String generate(CertificateDto certificateDto) throws CertificateManagementException {
        try {
            String companyName = VersionService.getProductVersion().getCompany();
            String certSubject = MessageFormat.format("CN={0}", companyName);
            String certIssuer = MessageFormat.format("CN={0}", companyName);
            com.company.product.utils.certificate.Certificate cert = CertificateUtils.createCertificate(certSubject, certIssuer, "root");

            @SuppressWarnings("SpellCheckingInspection")
            String password = "";

            // The same password packs the PFX and is stored with the record, so the stored
            // password opens the stored bytes.
            byte[] certificateBytes = CertificateUtils.convertCertificateToPfxByteArray(cert, password);

            CreateCertificateRequest request = new CreateCertificateRequest();

            //@formatter:off
            request
                .setName(certificateDto.getName())
                .setPassword(password)
                .setCertificate(certificateBytes)
                .setDescription(certificateDto.getDescription());
            //@formatter:on

            Certificate certificate = certificateService.create(request);

            // Base64 makes the binary PFX fit in the remote call's string result.
            return Base64.getEncoder().encodeToString(certificate.getCertificate());
        }
        catch (Throwable t) {
            throw new CertificateManagementException(t);
        }
    }

    /**
     * Runs in a read-only transaction: it checks the id, loads the record, and turns the service's
     * blocking items and owning job into the response DTO.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Transactional(readOnly = true)
    @Secured("PERMISSION_MANAGE_CERTIFICATES")
    public OperationCheckResponseDto canRemove(Long id) throws CertificateManagementException {
        try {
            ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

            Certificate certificate = getCertificate(id);

            OperationCheckResponse response = certificateService.canRemove(certificate);

            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        }
        catch (Throwable t) {
            throw new CertificateManagementException(t);
        }
    }

    /**
     * A missing record fails in getCertificate before the service is called.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_CERTIFICATES")
    public void remove(Long id) throws CertificateManagementException {
        try {
            ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

            Certificate certificate = getCertificate(id);

            certificateService.remove(certificate);
        }
        catch (Throwable t) {
            throw new CertificateManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_CERTIFICATES")
    public ListResponse<CertificateDto> list(ListRequest request) throws CertificateManagementException {
        try {
            // A null request or a null filter falls back to sorting by name.
            DataFilter filter = request == null || request.getFilter() == null
                        ? DataFilter.createSortedBy(CertificateFilter.NAME)
                        : request.getFilter();

            ListResult<Certificate> list = gr.getList(Certificate.class, FilterUtils.convertCriteria(CertificateFilter.class, filter));

            List<CertificateDto> dtoList = new ArrayList<>(list.getList().size());

            for (Certificate item : list.getList())
                dtoList.add(toDto(item));

            // The total comes from the resolver's count, not from dtoList.size().
            return new ListResponse<>(dtoList, list.getTotalCount().intValue());
        }
        catch (Exception e) {
            throw new CertificateManagementException(e);
        }
    }

    /**
     * A missing record fails the "common.no.item" assertion and is wrapped; createOrUpdate uses
     * this method too when it reloads bytes for a new password.
     */
    private Certificate getCertificate(Long id) throws CertificateManagementException {
        try {
            Certificate certificate = gr.get(Certificate.class, id);
            ValidationUtils.assertNotNull(certificate, "common.no.item");

            return certificate;
        }
        catch (Exception e) {
            throw new CertificateManagementException(e);
        }
    }

    /**
     * Bytes and the real password are never copied; the placeholder is what createOrUpdate later
     * recognises.
     */
    private CertificateDto toDto(Certificate certificate) {
        //@formatter:off
        return new CertificateDto()
                .setId(certificate.getId())
                .setName(certificate.getName())
                .setPassword("$FAKE_PASSWORD$")
                .setDescription(certificate.getDescription());
        //@formatter:on
    }

}
