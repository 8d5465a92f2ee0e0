/*
 * Base for events about a tape cartridge, holding its id, the cartridge, an operation identifier,
 * the initiator, the initiating account and related entity identifiers. The full constructor fills
 * all of these from its arguments and registers the cartridge's identifier as the only related
 * entity. The no-argument constructor leaves the tape fields unset and keeps the defaults: a USER
 * initiator and an account from BasicAccountInfo.createEvenIfEmpty. The setters for the cartridge,
 * the operation, the initiator and the initiating account return the event, so calls can chain.
 */
package com.company.product.services.event.core.model;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

public abstract class AbstractTapeEvent extends AbstractEvent implements RelatedEntityAware {

    private Long tapeId;
    private TapeCartridge tapeCartridge;
    private String operationUuid;
    private AbstractRequest.INITIATOR initiator = AbstractRequest.INITIATOR.USER;
    private AccountInfo initiatorUser = BasicAccountInfo.createEvenIfEmpty();
    private String[] relatedVids;

    protected AbstractTapeEvent() {
    }

    /**
     * tapeCartridge must be non-null, because its id is read first. A null initiator or account
     * passed here replaces the field defaults with null.
     */
    protected AbstractTapeEvent(TapeCartridge tapeCartridge, String operationUuid, AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) {
        this.tapeId = tapeCartridge.getId();
        this.tapeCartridge = tapeCartridge;
        this.operationUuid = operationUuid;
        this.initiator = initiator;
        this.initiatorUser = initiatorUser;
        setRelatedVids(InventoryTypeService.toVid(tapeCartridge));
    }

    public Long getTapeId() {
        return tapeId;
    }

    public void setTapeId(Long tapeId) {
        this.tapeId = tapeId;
    }

    public TapeCartridge getTapeCartridge() {
        return tapeCartridge;
    }

    public AbstractTapeEvent setTapeCartridge(TapeCartridge tapeCartridge) {
        this.tapeCartridge = tapeCartridge;
        return this;
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public AbstractTapeEvent setOperationUuid(String operationUuid) {
        this.operationUuid = operationUuid;
        return this;
    }

    public AbstractRequest.INITIATOR getInitiator() {
        return initiator;
    }

    public AbstractTapeEvent setInitiator(AbstractRequest.INITIATOR initiator) {
        this.initiator = initiator;
        return this;
    }

    public AccountInfo getInitiatorUser() {
        return initiatorUser;
    }

    public AbstractTapeEvent setInitiatorUser(AccountInfo initiatorUser) {
        this.initiatorUser = initiatorUser;
        return this;
    }

    public String[] getRelatedVids() {
        return relatedVids;
    }

    public void setRelatedVids(String... relatedVids) {
        this.relatedVids = relatedVids;
    }

    /**
     * Falls back to the common.reason.logs text only when reason is null; an empty string is
     * returned as it is.
     */
    protected String getReasonOrCommon(String reason) {
        return reason == null ? Lang.get("common.reason.logs") : reason;
    }

    @Override
    public String toString() {
        // Prints the tape id, the cartridge and the operation identifier under the fixed name
        // AbstractTapeEvent.
        return "AbstractTapeEvent{" +
                "tapeId=" + tapeId +
                ", tapeCartridge=" + tapeCartridge +
                ", operationUuid='" + operationUuid + '\'' +
                '}';
    }
}
