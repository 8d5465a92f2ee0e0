/*
 * Exposes branding to remote API callers: reading and saving the web branding configuration,
 * reading image sizes, and running image-processing sessions in which uploaded images are
 * attached, inspected and then applied or closed. Every method is limited to the master tenant and
 * a permission, and the methods that reset, save or apply branding also need the branding license
 * property. Reads of settings go through BrandingResolver and changes through BrandingService,
 * with private toDto overloads turning core models into API DTOs. Each session call is keyed by
 * the UUID that createSession returns.
 */
package com.company.product.services.branding.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.branding.BrandingManagement;
import com.company.product.api.services.branding.BrandingManagementException;
import com.company.product.api.services.branding.dto.BrandingInfoHolderDto;
import com.company.product.api.services.branding.dto.ImageAttributeDto;
import com.company.product.api.services.branding.dto.ImageSessionStateDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.branding.core.BrandingService;
import com.company.product.services.branding.core.call.AttachImageToSessionRequest;
import com.company.product.services.branding.core.model.BrandingInfo;
import com.company.product.services.branding.core.model.ImageAttribute;
import com.company.product.services.branding.core.model.ImageSessionState;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Remoting API for branding
 */
@Service
@RemotingApiAction(BrandingManagement.class)
public class BrandingFacade implements BrandingManagement {
    // ==========================================================================================================================================
    // inject section
    @Autowired
    private BrandingResolver brandingResolver;
    /**
     * Holds the operations that change settings and run image sessions, while brandingResolver
     * answers the read-only configuration questions.
     */
    @Autowired
    private BrandingService brandingService;

    // ==========================================================================================================================================
    // public section

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_VIEW_BRANDING")
    public boolean isConfigured() {
        // Passes the resolver's answer straight through, with no exception wrapping.
        return brandingResolver.isConfigured();
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_VIEW_BRANDING")
    public BrandingInfoHolderDto getConfiguration() throws BrandingManagementException {
        // Reads the current web settings and copies them field by field, including the background
        // path, into the DTO.
        return toDto(brandingResolver.getWebSettings());
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_VIEW_BRANDING")
    public Map<String, ImageAttributeDto> getImageAttributes() throws BrandingManagementException {
        try {
            // Asks the service for the size, height and width of each raw image path the resolver
            // reports.
            Map<String, ImageAttribute> temp = brandingService.getImageProperties(brandingResolver.getRawImagePaths());
            Map<String, ImageAttributeDto> result = new HashMap<String, ImageAttributeDto>();
            // Entries are converted one by one and keep their keys; for example an entry with size
            // 2048, height 64 and width 128 becomes ImageAttributeDto(2048, 64, 128) under the
            // same key.
            for (String index : temp.keySet()) {
                result.put(index, toDto(temp.get(index)));
            }
            return result;
        } catch (Throwable t) {
            // Throwable is caught, so even errors from the service reach the caller as
            // BrandingManagementException.
            throw new BrandingManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_BRANDING")
    @Licensed(property = LicensingConstants.PROPERTY.SYS_CAN_USE_BRANDING, value = true)
    public void resetConfiguration() throws BrandingManagementException {
        // Unlike most service calls here, an exception from the reset is not wrapped.
        brandingService.resetBrandingSettings();
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_BRANDING")
    @Licensed(property = LicensingConstants.PROPERTY.SYS_CAN_USE_BRANDING, value = true)
    public void saveConfiguration(BrandingInfoHolderDto brandingInfo) throws BrandingManagementException {
        // Validation sits before the try, so whatever it throws reaches the caller unwrapped, and
        // a null DTO never reaches the service.
        ValidationUtils.assertNotNull(brandingInfo, "common.error.empty.value", "brandingInfo");

        try {
            // Copies the DTO into a core BrandingInfo; the background path that getConfiguration
            // returns is not among the copied fields, so it is not set from here.
            BrandingInfo request = new BrandingInfo().setBookmarkIconPath(brandingInfo.getBookmarkIconPath())
                    .setLogoPath(brandingInfo.getLogoPath()).setFooterLogoPath(brandingInfo.getFooterLogoPath())
                    .setTenantLogoPath(brandingInfo.getTenantLogoPath()).setProductTitle(brandingInfo.getProductTitle())
                    .setCompanyTitle(brandingInfo.getCompanyTitle()).setWebsiteUrl(brandingInfo.getWebsiteUrl())
                    .setContactEmail(brandingInfo.getContactEmail()).setSupportEmail(brandingInfo.getSupportEmail())
                    .setContactPhone(brandingInfo.getContactPhone()).setHeaderFooterColor(brandingInfo.getHeaderFooterColor())
                    .setHeaderFooterOpacity(brandingInfo.getHeaderFooterOpacity()).setMainBodyColor(brandingInfo.getMainBodyColor())
                    .setMainBodyOpacity(brandingInfo.getMainBodyOpacity()).setNavBgColor(brandingInfo.getNavBgColor())
                    .setNavActiveItemBgColor(brandingInfo.getNavActiveItemBgColor())
                    .setNavActiveItemColor(brandingInfo.getNavActiveItemColor())
                    .setNavActiveAccentBgColor(brandingInfo.getNavActiveAccentBgColor())
                    .setNavItemColor(brandingInfo.getNavItemColor());

            // Any failure while building or saving the settings surfaces as
            // BrandingManagementException.
            brandingService.saveBrandingConfiguration(request);
        } catch (Exception e) {
            throw new BrandingManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_BRANDING")
    @Licensed(property = LicensingConstants.PROPERTY.SYS_CAN_USE_BRANDING, value = true)
    public void applyBranding(String sessionUuid) throws BrandingManagementException {
        // Applies branding from the image session identified by this UUID; the check runs outside
        // the try, so its failure is not wrapped.
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        try {
            brandingService.applyBranding(sessionUuid);
        } catch (Exception e) {
            throw new BrandingManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_PROCESS_IMAGES")
    public String createSession() throws BrandingManagementException {
        try {
            // Returns the new session's UUID, which every later session call takes as its key.
            return brandingService.createImageProcessingSession();
        } catch (Throwable t) {
            throw new BrandingManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_PROCESS_IMAGES")
    public ImageSessionStateDto getSessionState(String sessionUuid) throws BrandingManagementException {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        try {
            // The service call both returns the state and prolongs the session, so polling this
            // method is not a pure read.
            ImageSessionState rv = brandingService.getStateAndProlong(sessionUuid);
            // A null state from the service is passed on as null rather than converted.
            return rv == null ? null : toDto(rv);
        } catch (Exception e) {
            throw new BrandingManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_PROCESS_IMAGES")
    public void attachImageToSession(String sessionUuid, Integer bucketIndex, ApiConstants.BRANDING_RESIZE_TYPE resizeType, File file)
            throws BrandingManagementException {
        try {
            // Validation is inside the try here, unlike the other methods, so a bad argument is
            // wrapped as well.
            ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
            ValidationUtils.assertNotNull(resizeType, "common.error.empty.value", "resizeType");
            // bucketIndex must pass the 0 to 5 range check; how a null index is treated is left to
            // assertInRange.
            ValidationUtils.assertInRange(bucketIndex, 0, 5, "common.error.valid.number.range", "bucketIndex");

            // The API resize type is mapped onto the service's RESIZE_TYPE enum, and the request
            // is marked async before it is handed on.
            AttachImageToSessionRequest request = (AttachImageToSessionRequest) new AttachImageToSessionRequest().setFile(file)
                    .setBucketIndex(bucketIndex).setSessionUuid(sessionUuid)
                    .setResizeType(DtoHelperService.convertTo(BrandingService.RESIZE_TYPE.class, resizeType)).setAsync(true);
            brandingService.attachImageToSession(request);
        } catch (Throwable t) {
            // the uploaded file is not used anymore on failure
            FileUtils.deleteQuietly(file);

            // Deletion comes before the rethrow, so any failure, validation included, removes the
            // uploaded file.
            throw new BrandingManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_PROCESS_IMAGES")
    public void closeSession(String sessionUuid) throws BrandingManagementException {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        try {
            // Ends the session named by the UUID; failures from the service are wrapped.
            brandingService.closeImageProcessingSession(sessionUuid);
        } catch (Exception e) {
            throw new BrandingManagementException(e);
        }
    }

    // ==========================================================================================================================================
    // private section

    private BrandingInfoHolderDto toDto(BrandingInfo info) {
        // Copies the core settings into the API DTO, including the background path that
        // saveConfiguration does not accept.
        return new BrandingInfoHolderDto().setBookmarkIconPath(info.getBookmarkIconPath()).setLogoPath(info.getLogoPath())
                .setBgPath(info.getBgPath()).setFooterLogoPath(info.getFooterLogoPath()).setTenantLogoPath(info.getTenantLogoPath())
                .setProductTitle(info.getProductTitle()).setCompanyTitle(info.getCompanyTitle()).setWebsiteUrl(info.getWebsiteUrl())
                .setContactEmail(info.getContactEmail()).setSupportEmail(info.getSupportEmail()).setContactPhone(info.getContactPhone())
                .setHeaderFooterColor(info.getHeaderFooterColor()).setHeaderFooterOpacity(info.getHeaderFooterOpacity())
                .setMainBodyColor(info.getMainBodyColor()).setMainBodyOpacity(info.getMainBodyOpacity())
                .setNavBgColor(info.getNavBgColor()).setNavActiveItemBgColor(info.getNavActiveItemBgColor())
                .setNavActiveItemColor(info.getNavActiveItemColor()).setNavActiveAccentBgColor(info.getNavActiveAccentBgColor())
                .setNavItemColor(info.getNavItemColor());
    }

    /**
     * Builds the session DTO with five image slots, where slot i takes the web path and the size,
     * height and width of the session's i-th image.
     */
    private ImageSessionStateDto toDto(ImageSessionState state) {
        String[] imagePath = new String[5];
        ImageAttributeDto[] imageAttributeDto = new ImageAttributeDto[5];

        // the arrays are filled after being attached to the dto
        ImageSessionStateDto dto = new ImageSessionStateDto().setImagePath(imagePath).setImageAttributeDto(imageAttributeDto)
                .setUpdated(state.getUpdated()).setLastError(state.getLastError())
                .setState(DtoHelperService.convertTo(ImageSessionStateDto.SESSION_STATE.class, state.getState()));

        String[] allImagePaths = state.getAllImagePaths();
        // Only as many slots as the session reports paths are filled; for example two paths leave
        // slots 2 to 4 null.
        for (int i = 0; i < allImagePaths.length; i++) {
            // Stored userdata paths pass through userdataToWebPath before they are exposed.
            imagePath[i] = CommonUtils.userdataToWebPath(allImagePaths[i]);
            // Size, height and width are read per index, in the order the ImageAttributeDto
            // constructor takes them.
            imageAttributeDto[i] = new ImageAttributeDto(state.getSize(i), state.getHeight(i), state.getWidth(i));
        }

        return dto;
    }

    /**
     * Same argument order as above: size, height, width.
     */
    private ImageAttributeDto toDto(ImageAttribute image) {
        return new ImageAttributeDto(image.getSize(), image.getHeight(), image.getWidth());
    }
}
