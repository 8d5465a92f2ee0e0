/*
 * Base for tape notifications: its constructors turn a tape device, an optional cartridge and an
 * optional job into the parameter, job and related-entity data the event interfaces expose.
 * Subclasses call one constructor first and then read the protected deviceName and deviceType to
 * fill their localized title and description. lParam always equals the chosen id, while rParam
 * carries the ResourceConstants type of that same entity, so the pair names one object.
 */
package com.company.product.services.tape.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;

public class AbstractTapeEvent extends AbstractEvent implements ParameterAware, JobAware, RelatedEntityAware {

    private EventJobInfo jobInfo;

    protected Long lParam;

    protected Long rParam;

    /**
     * Start as empty strings and 0L, and every constructor overwrites them from the device or
     * cartridge.
     */
    protected String deviceType = "";

    protected String deviceName = "";

    protected Long id = 0L;

    private String[] relatedVids;

    /**
     * The device must be non-null, since its name, id and type are read directly. A standalone
     * drive gets the standalone label and type value, and any other device type is treated as a
     * library.
     */
    protected AbstractTapeEvent(TapeDevice tapeDevice) {
        this.deviceName = tapeDevice.getName();
        this.id = tapeDevice.getId();

        // localized device type for title and description
        if (isStandaloneDrive(tapeDevice)) {
            this.deviceType = Lang.get("common.type.tapestandalonedrive");
            this.rParam = ResourceConstants.TYPE.TAPE_STANDALONE_DRIVE.getTypeUuid();
        } else {
            this.deviceType = Lang.get("common.type.tapelibrary");
            this.rParam = ResourceConstants.TYPE.TAPE_LIBRARY.getTypeUuid();
        }
        this.lParam = this.id;

        // set related vid of tape device
        setRelatedVids(InventoryTypeService.toVid(tapeDevice));
    }

    /**
     * With a cartridge, say id 42 in a library, id and lParam become 42 and rParam the
     * TAPE_CARTRIDGE type, while deviceType still holds the library label from the device. A null
     * cartridge gives the same state as the one-argument constructor.
     */
    protected AbstractTapeEvent(TapeDevice tapeDevice, TapeCartridge tapeCartridge) {
        this.deviceName = tapeDevice.getName();
        if (tapeCartridge != null) {
            this.id = tapeCartridge.getId();
            this.rParam = ResourceConstants.TYPE.TAPE_CARTRIDGE.getTypeUuid();
        } else {
            this.id = tapeDevice.getId();
            this.rParam = isStandaloneDrive(tapeDevice) ? ResourceConstants.TYPE.TAPE_STANDALONE_DRIVE.getTypeUuid() : ResourceConstants.TYPE.TAPE_LIBRARY.getTypeUuid();
        }
        if (isStandaloneDrive(tapeDevice)) {
            this.deviceType = Lang.get("common.type.tapestandalonedrive");
        } else {
            this.deviceType = Lang.get("common.type.tapelibrary");
        }
        this.lParam = this.id;

        // set related vid of tape device and of tape cartridge
        if (tapeCartridge != null) {
            setRelatedVids(InventoryTypeService.toVid(tapeDevice), InventoryTypeService.toVid(tapeCartridge));
        } else {
            setRelatedVids(InventoryTypeService.toVid(tapeDevice));
        }
    }

    /**
     * Runs the device constructor first, then adds job info; a null job leaves jobInfo null.
     */
    protected AbstractTapeEvent(Job job, TapeDevice tapeDevice, TapeCartridge tapeCartridge) {
        this(tapeDevice, tapeCartridge);
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
    }

    protected AbstractTapeEvent(Job job, TapeDevice tapeDevice) {
        this(tapeDevice);
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }

    @Override
    public EventJobInfo getJobInfo() {
        return jobInfo;
    }

    @Override
    public void setJobInfo(EventJobInfo info) {
        this.jobInfo = info;
    }

    @Override
    public String[] getRelatedVids() {
        return this.relatedVids;
    }

    /**
     * Stores the varargs array itself, so a later call replaces the whole set instead of adding to
     * it.
     */
    @Override
    public void setRelatedVids(String... relatedVids) {
        this.relatedVids = relatedVids;
    }

    /**
     * Compares the enum by identity, so any other type, including null, counts as a library.
     */
    protected boolean isStandaloneDrive(TapeDevice tapeDevice) {
        return TapeDevice.TYPE.TAPE_STANDALONE_DRIVE == tapeDevice.getType();
    }
}
