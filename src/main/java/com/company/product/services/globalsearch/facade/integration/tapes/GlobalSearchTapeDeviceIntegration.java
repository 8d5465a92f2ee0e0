/*
 * Serves the tape-device category of global search. Searches go straight to the tape-device search
 * service. Detail requests load the device through the TapeDeviceFacadeIntegration chosen for the
 * device's type, and a tape library also gets its free drive and free slot counts added.
 * getIntegration finds that facade by looking up the stored device with the id parsed from the
 * vid, rebuilding the vid from the entity, and reading its type info. Both public methods catch
 * any Throwable and rethrow it as GlobalSearchServiceException, so callers handle a single checked
 * exception type.
 */
package com.company.product.services.globalsearch.facade.integration.tapes;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.tape.TapeDeviceDetailResponse;
import com.company.product.api.services.tape.device.TapeDeviceManagementException;
import com.company.product.api.services.tape.device.dto.TapeDeviceDto;
import com.company.product.dto.Pair;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryIntegration;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.tape.TapeConstants;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.facade.integration.TapeDeviceFacadeIntegration;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.utils.ValidationUtils;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchTapeDeviceIntegration implements GlobalSearchCategoryIntegration {

    @Autowired
    GlobalSearchTapeDeviceService globalSearchTapeDeviceService;
    @Autowired
    IntegrationLocatorService integrationLocatorService;
    @Autowired
    GenericResolver gr;
    @Autowired
    private TapeLibraryService tapeLibraryService;

    @Override
    public List<ItemDto> search(final String searchText, final int limit) throws GlobalSearchServiceException {
        try {
            return globalSearchTapeDeviceService.search(searchText, limit);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    @Override
    public TapeDeviceDetailResponse getDetail(final String vid, final Integer clientTimeOffsetToUtc) throws GlobalSearchServiceException {
        try {
            TapeDeviceDetailResponse detailsResponse = new TapeDeviceDetailResponse();

            TapeDeviceDto tapeDeviceDto = getIntegration(vid).getDeviceInfo(InventoryTypeService.fromVid(vid).getTwo());
            detailsResponse.setDetails(tapeDeviceDto);

            //free drives and/or free slots
            if (ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY == tapeDeviceDto.getType()) {
                // The library is looked up with the id from the returned DTO, not the id parsed
                // from the vid. The facade's DTO id must therefore match the TapeLibrary id.
                TapeLibrary tapeLibrary = gr.get(TapeLibrary.class, tapeDeviceDto.getId());
                List<TapeLibraryDrive> freeDrives = tapeLibraryService.getEmptyDrives(tapeLibrary);
                // An empty or null list leaves freeDrives unset rather than setting it to zero. A
                // library with no free drives therefore looks the same as a non-library here.
                if (CollectionUtils.isNotEmpty(freeDrives)) {
                    detailsResponse.setFreeDrives(freeDrives.size());
                }
                List<TapeLibrarySlot> freeSlots = tapeLibraryService.getEmptySlots(tapeLibrary, false);
                // Same rule as for drives: freeSlots is set only when at least one empty slot
                // comes back.
                if (CollectionUtils.isNotEmpty(freeSlots)) {
                    detailsResponse.setFreeSlots(freeSlots.size());
                }
            }

            return detailsResponse;
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * assertNotNull sits outside the try, so its exception is not wrapped. Anything thrown after
     * it, such as a failed device lookup or enum conversion, is rethrown as
     * TapeDeviceManagementException. getDetail then wraps that in turn.
     */
    private TapeDeviceFacadeIntegration getIntegration(String deviceVid) throws TapeDeviceManagementException {
        ValidationUtils.assertNotNull(deviceVid, "common.error.valid.id", "deviceVid");
        try {
            Pair<String, Long> pair = InventoryTypeService.fromVid(deviceVid);
            // Only the numeric part of the parsed vid is used. The type prefix is re-derived from
            // the stored entity just below.
            TapeDevice tapeDevice = gr.get(TapeDevice.class, pair.getTwo());

            // the integration is chosen by the device type encoded in the stored device's vid
            String vid = InventoryTypeService.toVid(tapeDevice);
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(vid);

            // The type info value is converted to a TapeConstants.DEVICE_TYPE constant. That
            // constant is the key used to select the registered TapeDeviceFacadeIntegration.
            return integrationLocatorService.getIntegrations(TapeDeviceFacadeIntegration.class).get(DtoHelperService.convertTo(
                    TapeConstants.DEVICE_TYPE.class, typeInfo.getValue()));
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }
}
