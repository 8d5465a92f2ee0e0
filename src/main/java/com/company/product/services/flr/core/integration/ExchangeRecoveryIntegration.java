/*
 * Answers the RecoveryIntegration questions for the EXCHANGE application type: one database file
 * extension, type codes mapped to model classes, the container classes, search attribute lookup
 * and the order of listed items. Most methods return fixed values. The real logic is the sort
 * comparator, which ranks calendar entries, emails and folders by separate rules. Download options
 * are not supported and always yield an empty list.
 */
package com.company.product.services.flr.core.integration;

import com.company.product.api.plugin.features.olr.OlrSearchAttribute;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.exchange.ExchangeConstants;
import com.company.product.api.plugin.features.olr.exchange.model.Calendar;
import com.company.product.api.plugin.features.olr.exchange.model.Contact;
import com.company.product.api.plugin.features.olr.exchange.model.Email;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.olr.model.BaseItem;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.CollectionUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.stereotype.Service;

/**
 * Content support description for Exchange applications.
 */
@Service
public class ExchangeRecoveryIntegration implements RecoveryIntegration {
    public enum IMPORTANCE {LOW, NORMAL, HIGH}


    @Override
    public List<String> getSupportedAppDbExtensions() {
        return CollectionUtils.arl("edb");
    }

    @Override
    public Map<Float, Class> getTypeToClassMapping() {
        // Four codes map to Folder and three map to BaseItem, so the class alone cannot tell those
        // codes apart.
        return CollectionUtils.map(
            5.0F, Folder.class,
            5.1F, Folder.class,
            5.2F, Folder.class,

            6.0F, Folder.class,

            7.0F, Email.class,

            8.0F, Contact.class,

            9.0F, Calendar.class,
            90.0F, BaseItem.class,
            91.0F, BaseItem.class,
            92.0F, BaseItem.class
        );
    }

    @Override
    public List<Class> getContainerClasses() {
        return CollectionUtils.arl(Folder.class, BaseItem.class);
    }

    @Override
    public FlrConstants.APP_TYPE getType() {
        return FlrConstants.APP_TYPE.EXCHANGE;
    }

    @Override
    public OlrSearchAttribute getSearchAttribute(String name) {
        return ExchangeConstants.SEARCH_ATTRIBUTE.valueOf(name);
    }

    @Override
    public void sortListResult(ApplicationItem[] items) {
        if (items == null || items.length == 0) return;

        // Sorting is in place. Pairs of different kinds compare as 0, and Arrays.sort on objects
        // is stable, so such items keep their input order.
        Arrays.sort(items, (o1, o2) -> {
            if (o1 instanceof Calendar && o2 instanceof Calendar) {
                // Calendar entries run by start time ascending, and ObjectUtils.compare puts a
                // null start first.
                return ObjectUtils.compare(((Calendar) o1).getStart(), ((Calendar) o2).getStart());
            } else if (o1 instanceof Email && o2 instanceof Email) {
                // The arguments are swapped, so emails run newest timestamp first, and an email
                // with a null timestamp goes last.
                return ObjectUtils.compare(((Email) o2).getTimestamp(), ((Email) o1).getTimestamp());
            } else if (o1 instanceof Folder && o2 instanceof Folder) {
                // A folder named exactly Contacts is moved ahead of the other folder in the pair,
                // whatever its type.
                if (Objects.equals(o1.getName(), "Contacts")) return -1;
                if (Objects.equals(o2.getName(), "Contacts")) return 1;

                // Names are compared only when o1 has one of the three mailbox types. Any other
                // folder type makes the pair equal, so two such folders named B then A keep that
                // order.
                return Folder.TYPE.MAILBOX.equals(((Folder) o1).getType()) ||
                    Folder.TYPE.USER_MAILBOX.equals(((Folder) o1).getType()) ||
                    Folder.TYPE.OTHER_MAILBOX.equals(((Folder) o1).getType()) ?
                    ObjectUtils.compare(o1.getName(), o2.getName()) : 0;
            }

            return 0;
        });
    }

    @Override
    public List<? extends OlrDownloadRequest.DownloadOption> convertSupportedOptions(Map<String, String> options) {
        return Collections.emptyList();
    }

    @Override
    public String getApplicationTypeEventDisplayName() {
        return Lang.get("services.olr.exchange.name");
    }

    @Override
    public FlrConstants.LIST_FILTER getListFilterByApp() {
        return FlrConstants.LIST_FILTER.CONTAINERS_ONLY;
    }
}
