/*
 * Base for events that carry a title, a description and a transient flag, with setters that return
 * the event so calls can chain. Titles and descriptions are set either as plain text or through
 * Lang from a key and arguments. Helper methods build localized reason text, item links and
 * initiator labels, which subclasses can put into those strings. toString and getErrorCode are
 * derived from the runtime class, so each subclass gets its own values without overriding them.
 */
package com.company.product.services.event.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.DescriptionAware;
import com.company.product.services.event.core.interfaces.TitleAware;
import com.company.product.services.event.core.interfaces.TransientAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.Utils;

public abstract class AbstractEvent implements BasicEvent, TitleAware, DescriptionAware, TransientAware {

    protected String title;
    protected String description;
    /**
     * Boxed, so a flag that was never set stays null rather than false, and getTransient returns
     * it unchanged.
     */
    protected Boolean isTransient;

    public String getTitle() {
        return title;
    }

    public BasicEvent setTitle(String title) {
        this.title = title;
        return this;
    }

    public BasicEvent setL7Title(String key, Object... arguments) {
        this.title = Lang.get(key, arguments);
        return this;
    }

    public String getDescription() {
        return description;
    }

    public BasicEvent setDescription(String description) {
        this.description = description;
        return this;
    }

    public BasicEvent setL7Description(String key, Object... arguments) {
        this.description = Lang.get(key, arguments);
        return this;
    }

    /**
     * Drops one trailing period before wrapping the text in the common.reason entry, so "Disk
     * full." is passed as "Disk full" and "Wait..." as "Wait..". Null or empty input returns an
     * empty string, never null.
     */
    public String getReason(String description) {
        if (description != null && !description.isEmpty()) {
            if (description.endsWith(".")) {
                description = description.substring(0, description.length() - 1);
            }

            return Lang.get("common.reason", description);
        } else {
            return "";
        }
    }

    /**
     * A null throwable gives an empty string, but a throwable with a null message gives null, so
     * callers must handle both results. Any other throwable is described by Utils.getDescription.
     */
    public String getReason(Throwable throwable) {
        if (throwable == null) {
            return "";
        } else if (throwable.getMessage() == null) {
            return null;
        } else {
            return Utils.getDescription(throwable);
        }
    }

    public String toItemLink(Identifiable item) {
        return Lang.get("common.itemLink", InventoryTypeService.toVid(item), item.getName());
    }

    /**
     * SCHEDULE and SYSTEM share the automatic label and USER gets its own. Any other initiator
     * throws FeatureNotSupportedException, and a null initiator fails in the switch with
     * NullPointerException.
     */
    protected String getInitiatorTitle(AbstractRequest.INITIATOR initiator) {
        String key;
        switch (initiator) {
            case SCHEDULE:
            case SYSTEM:
                key = "common.started.reason.auto";
                break;
            case USER:
                key = "common.started.reason.user";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported initiator: " + initiator);
        }

        return Lang.get(key);
    }

    /**
     * Returns the plain description unchanged, for subclasses to override with a richer form.
     */
    public String getDescriptionHtml() {
        return getDescription();
    }

    public BasicEvent setTransient(boolean aTransient) {
        isTransient = aTransient;
        return this;
    }

    public BasicEvent makeTransient() {
        return setTransient(true);
    }

    public Boolean getTransient() {
        return isTransient;
    }

    /**
     * Widens the hash code of the class name to a long, so the code is stable for each subclass
     * across runs and can be negative.
     */
    public Long getErrorCode() {
        return (long) this.getClass().getName().hashCode();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "{" +
                "title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", transient='" + isTransient + '\'' +
                '}';
    }
}
