/*
 * Reports that an update operation skipped a scheduled repository. The description is filled with
 * the operation name, the repository name and a localized type label, in that order.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

@EventObject(
        uuid = "99600B27B3794D05A602B7E85CE7CF14",
        id = "skip.scheduled.repository",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING
        })
public class ProductUpdateSkipScheduledRepositoryEvent
        extends AbstractEvent {
    public ProductUpdateSkipScheduledRepositoryEvent(String operationName, String repositoryName) {
        setL7Title("autoupdate.skip.scheduled.repository.event.title");
        // The type label is looked up through Lang when the event is constructed and passed as a
        // plain argument, while the two names are passed unchanged.
        setL7Description("autoupdate.skip.scheduled.repository.event.text",
                operationName,
                repositoryName,
                Lang.get("common.type.br"));
    }

}
