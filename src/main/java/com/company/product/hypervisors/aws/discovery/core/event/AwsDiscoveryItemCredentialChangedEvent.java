/*
 * Defines an event that carries a discovery item id together with an access key and a secret key.
 * Its title and description come from fixed message keys with no arguments. Unlike the alarms, it
 * does not implement ParameterAware, and its annotation leaves isTransient unset.
 */
package com.company.product.hypervisors.aws.discovery.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "886b7c7006e911ec9a030242ac130003",
        id = "aws.discovery.item.credential.change",
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR
        }
)
public class AwsDiscoveryItemCredentialChangedEvent extends AbstractEvent {
    private final Long discoveryItemId;
    private final String accessKey;
    private final String secretKey;

    // All three values are final and stored as given, with no null checks; because the id is a
    // Long, a null id can get through.
    public AwsDiscoveryItemCredentialChangedEvent(Long discoveryItemId, final String accessKey, final String secretKey) {
        this.discoveryItemId = discoveryItemId;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        setL7Title("aws.event.di.credential.change.title");
        setL7Description("aws.event.di.credential.change.text");
    }

    public Long getDiscoveryItemId() {
        return discoveryItemId;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
